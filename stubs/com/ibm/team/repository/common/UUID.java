// Stand-in for the host's API: the team server that loads this plug-in is not rebuilt here.
// Only the members that the project's code and the other stand-ins call.
package com.ibm.team.repository.common;

/** An item's identity; its value holds no whitespace, ':' or ';'. */
public final class UUID {

    private final String uuidValue;

    private UUID(String uuidValue) {
        this.uuidValue = uuidValue;
    }

    public static UUID generate() {
        return new UUID("_" + java.util.UUID.randomUUID().toString().replace("-", ""));
    }

    public static UUID valueOf(String uuidValue) {
        return new UUID(uuidValue);
    }

    public String getUuidValue() {
        return uuidValue;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UUID && ((UUID) other).uuidValue.equals(uuidValue);
    }

    @Override
    public int hashCode() {
        return uuidValue.hashCode();
    }

    @Override
    public String toString() {
        return uuidValue;
    }
}

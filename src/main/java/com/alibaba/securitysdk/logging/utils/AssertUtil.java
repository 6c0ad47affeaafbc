package com.alibaba.securitysdk.logging.utils;

/**
 * Argument checks that fail fast with the standard unchecked exceptions.
 */
public final class AssertUtil {

    private AssertUtil() {
        // not allowed construction
    }

    /**
     * @return the argument, so a checked value can be assigned in the same expression
     * @throws NullPointerException if the argument is null
     */
    public static <T> T notNull(T object) {
        if (object == null) {
            // No message is given, so only the stack trace shows which argument failed.
            throw new NullPointerException();
        }
        return object;
    }

    /**
     * @throws IllegalArgumentException if the expression is false
     */
    public static void checkArgument(boolean expression) {
        if (!expression) {
            // Also thrown without a message.
            throw new IllegalArgumentException();
        }
    }
}

package com.alibaba.securitysdk.logging.circuitbreaker;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds a bean of an MXBean interface whose getters give fixed answers, for events under test.
 */
public final class TestBeans {

    private TestBeans() {
    }

    /**
     * @param answers method names, each followed by the value that method returns
     */
    public static <T> T bean(Class<T> type, Object... answers) {
        Map<String, Object> byMethod = new HashMap<>();
        // Steps by two over name/value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last name.
        for (int i = 0; i < answers.length; i += 2) {
            byMethod.put((String) answers[i], answers[i + 1]);
        }
        // Methods not listed answer null, which fails with NullPointerException for primitive
        // return types.
        return type.cast(Proxy.newProxyInstance(TestBeans.class.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> byMethod.get(method.getName())));
    }
}

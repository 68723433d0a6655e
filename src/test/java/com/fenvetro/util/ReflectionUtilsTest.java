/*
 * Checks ReflectionUtils' getter and setter lookup against a small Bean class, along with the
 * attribute-name and primitive-type helpers. It also covers TosStringUtil's blank check and string
 * shortening.
 */
package com.fenvetro.util;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;

import static org.junit.jupiter.api.Assertions.*;

class ReflectionUtilsTest {

    public static class Bean {
        public boolean flag;
        public Boolean boxed;
        public String name;

        public boolean isFlag() {
            return flag;
        }

        public Boolean getBoxed() {
            return boxed;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Object getObject(int i) {
            return null;
        }

        /**
         * This is an is-prefixed method returning a boxed Boolean, and the test expects it not to
         * count as a getter.
         */
        public Boolean isWrapped() {
            return null;
        }
    }

    @Test
    void gettersAndSetters() throws Exception {
        assertEquals(Bean.class.getMethod("isFlag"), ReflectionUtils.findGetter(Bean.class.getField("flag")));
        assertEquals(Bean.class.getMethod("getBoxed"), ReflectionUtils.findGetter(Bean.class.getField("boxed")));
        assertEquals(Bean.class.getMethod("getName"), ReflectionUtils.findGetter(Bean.class, "name", String.class));
        // The type must match the getter's return type exactly; Object, a supertype of String,
        // finds nothing.
        assertNull(ReflectionUtils.findGetter(Bean.class, "name", Object.class));
        assertNull(ReflectionUtils.findGetter(Bean.class, "missing", String.class));
        assertEquals(Bean.class.getMethod("setName", String.class), ReflectionUtils.findSetter(Bean.class.getField("name")));
        // flag has a getter but no setter, so the result is null.
        assertNull(ReflectionUtils.findSetter(Bean.class.getField("flag")));

        Method isFlag = Bean.class.getMethod("isFlag");
        assertTrue(ReflectionUtils.isGetter(isFlag));
        assertFalse(ReflectionUtils.isGetter(Bean.class.getMethod("isWrapped")));
        // A method that takes an argument is not a getter, even with a get prefix.
        assertFalse(ReflectionUtils.isGetter(Bean.class.getMethod("getObject", int.class)));
        assertTrue(ReflectionUtils.isSetter(Bean.class.getMethod("setName", String.class)));
        assertFalse(ReflectionUtils.isSetter(isFlag));

        assertEquals("Name", ReflectionUtils.getAttributeName("getName"));
        assertEquals("Flag", ReflectionUtils.getAttributeName("isFlag"));
        // Both a bare prefix and a name without any prefix give null.
        assertNull(ReflectionUtils.getAttributeName("set"));
        assertNull(ReflectionUtils.getAttributeName("run"));
        assertEquals(long.class, ReflectionUtils.classForPrimitive("long"));
        // Lookup is by exact primitive name, so the wrapper name Long gives null.
        assertNull(ReflectionUtils.classForPrimitive("Long"));
    }

    @Test
    void tosStringUtil() {
        assertTrue(TosStringUtil.isEmpty(null));
        assertTrue(TosStringUtil.isEmpty(" \t"));
        assertFalse(TosStringUtil.isEmpty(" a "));
        // The result, dots included, is 5 characters long; with a limit of 1, one character is
        // still kept, so that result exceeds the limit.
        assertEquals("ab...", TosStringUtil.limitedString("abcdefgh", 5));
        assertEquals("a...", TosStringUtil.limitedString("abcdefgh", 1));
        // A string exactly at the limit comes back as it is.
        assertEquals("abcd", TosStringUtil.limitedString("abcd", 4));
        assertNull(TosStringUtil.limitedString(null, 5));
    }
}

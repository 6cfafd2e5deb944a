package org.lorlerix.utils;

public class Constants {

    /**
     * Ant-style exclude for node_modules folders at any depth.
     */
    public static final String NODE_MODULES_PATTERN = "**/node_modules/**";

    /**
     * Holds constants only and is never instantiated.
     */
    private Constants() {
    }
}

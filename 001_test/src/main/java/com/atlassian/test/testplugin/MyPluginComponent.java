/*
 * Single-method component contract that exposes a name string to callers.
 */
package com.atlassian.test.testplugin;

public interface MyPluginComponent {
    String getName();
}

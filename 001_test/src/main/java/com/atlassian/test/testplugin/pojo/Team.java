/*
 * Bean-style getters and setters for a team's name and created value, both plain strings.
 */
package com.atlassian.test.testplugin.pojo;

public interface Team {

    public String getName();

    public void setName(String name);

    public void setCreated(String created);

    public String getCreated();
}

/*
 * Active Objects entity joining Entity's generated id with Team's name and created accessors.
 */
package com.atlassian.test.testplugin.entity;

import com.atlassian.test.testplugin.pojo.Team;

import net.java.ao.Entity;

public interface TeamEntity extends Entity, Team {

}

/*
 * Persistence contract for teams: callers pass Team values in and get TeamEntity records back,
 * with id selecting rows to delete or update, and any operation may throw.
 */
package com.atlassian.test.testplugin.DAO;

import com.atlassian.test.testplugin.entity.TeamEntity;
import com.atlassian.test.testplugin.pojo.Team;

public interface TeamDAO {
    public TeamEntity addTeam(Team team) throws Exception;

    public TeamEntity[] getTeams() throws Exception;

    public TeamEntity deleteTeam(long id) throws Exception;

    public TeamEntity updateTeam(long id, Team team)  throws Exception;
}

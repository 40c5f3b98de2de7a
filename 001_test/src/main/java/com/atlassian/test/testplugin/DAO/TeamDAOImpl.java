/*
 * Stores teams as TeamEntity rows through an Active Objects EntityManager, with the table migrated
 * once in the constructor. add and update both end in copy, which sets the name and created fields
 * from a Team and saves. update and delete first look the row up by id through find, so an unknown
 * id fails before anything changes.
 */
package com.atlassian.test.testplugin.DAO;

import com.atlassian.test.testplugin.entity.TeamEntity;
import com.atlassian.test.testplugin.pojo.Team;

import java.sql.SQLException;

import net.java.ao.EntityManager;

/**
 * Keeps teams in the database of an Active Objects EntityManager.
 */
public class TeamDAOImpl implements TeamDAO {
    private final EntityManager entityManager;

    /**
     * Makes the table for TeamEntity if it isn't there yet.
     */
    public TeamDAOImpl(EntityManager entityManager) throws SQLException {
        this.entityManager = entityManager;
        entityManager.migrate(TeamEntity.class);
    }

    @Override
    public TeamEntity addTeam(Team team) throws Exception {
        final TeamEntity entity = entityManager.create(TeamEntity.class);
        return copy(team, entity);
    }

    @Override
    public TeamEntity[] getTeams() throws Exception {
        return entityManager.find(TeamEntity.class);
    }

    @Override
    public TeamEntity deleteTeam(long id) throws Exception {
        // The lookup throws before delete is reached, so a missing id never calls delete; the
        // entity is still returned afterwards so the caller can read its id.
        final TeamEntity entity = find(id);
        entityManager.delete(entity);
        return entity;
    }

    @Override
    public TeamEntity updateTeam(long id, Team team) throws Exception {
        return copy(team, find(id));
    }

    /**
     * The first match of an id query is used; no match throws an Exception whose message, "No team
     * with id " plus the id, the tests compare exactly.
     */
    private TeamEntity find(long id) throws Exception {
        final TeamEntity[] found = entityManager.find(TeamEntity.class, "id = ?", id);
        if (found.length == 0) {
            throw new Exception("No team with id " + id);
        }
        return found[0];
    }

    /**
     * Both fields are overwritten, so an update with a null created stores null rather than
     * keeping the old value.
     */
    private static TeamEntity copy(Team team, TeamEntity entity) {
        entity.setName(team.getName());
        entity.setCreated(team.getCreated());
        entity.save();
        return entity;
    }
}

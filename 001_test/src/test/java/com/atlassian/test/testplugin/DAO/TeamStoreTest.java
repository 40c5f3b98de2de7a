/*
 * Tests TeamDAOImpl against an HSQLDB file database in a temporary folder, and checks that XmlTeam
 * keeps its values through a JAXB round trip. Teams are built as dynamic proxies, so the test
 * needs no Team class of its own. Listings are reduced to sorted "id name created" strings, so the
 * comparisons do not depend on row order.
 */
package com.atlassian.test.testplugin.DAO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.atlassian.test.resource.XmlTeam;
import com.atlassian.test.testplugin.entity.TeamEntity;
import com.atlassian.test.testplugin.pojo.Team;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.xml.bind.JAXB;

import net.java.ao.EntityManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TeamStoreTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The proxy returns the name for getName and created for any other call, getCreated included.
     */
    private static Team team(String name, String created) {
        return (Team) Proxy.newProxyInstance(Team.class.getClassLoader(), new Class<?>[] {Team.class},
                (proxy, method, args) -> method.getName().equals("getName") ? name : created);
    }

    private static List<String> list(TeamDAO dao) throws Exception {
        return Arrays.stream(dao.getTeams()).map(t -> t.getID() + " " + t.getName() + " " + t.getCreated()).sorted().toList();
    }

    /**
     * When no exception is thrown, fail raises an AssertionError, which is an Error and not an
     * Exception, so it escapes the catch and fails the test.
     */
    private static void assertFailsNaming(long id, Callable<?> call) {
        try {
            call.call();
            fail("no team " + id);
        } catch (Exception e) {
            assertEquals("No team with id " + id, e.getMessage());
        }
    }

    @Test
    public void teamsAreAddedUpdatedDeletedAndListedInTheDatabase() throws Exception {
        final String url = "jdbc:hsqldb:file:" + folder.getRoot() + "/teams";
        final TeamDAO dao = new TeamDAOImpl(new EntityManager(url, "SA", ""));
        final TeamEntity red = dao.addTeam(team("Red", "2026-01-05"));
        final TeamEntity blue = dao.addTeam(team("Blue", null));
        final TeamEntity green = dao.addTeam(team("Green", "someday"));
        assertEquals("Crimson", dao.updateTeam(red.getID(), team("Crimson", "2026-01-06")).getName());
        assertEquals(green.getID(), dao.deleteTeam(green.getID()).getID());
        // A second delete of the same id shows that the row is gone: find now throws for it.
        assertFailsNaming(green.getID(), () -> dao.deleteTeam(green.getID()));
        assertFailsNaming(99, () -> dao.updateTeam(99, team("X", null)));

        // Green was deleted and Red renamed, so only Crimson with its new date and Blue remain;
        // Blue's null created is concatenated as "null".
        final List<String> expected = List.of(red.getID() + " Crimson 2026-01-06", blue.getID() + " Blue null");
        assertEquals(expected, list(dao));
        // A second DAO with a new EntityManager on the same file URL must list the same rows, so
        // the data outlives the first manager, and migrating again keeps the rows.
        assertEquals(expected, list(new TeamDAOImpl(new EntityManager(url, "SA", ""))));
    }

    @Test
    public void xmlTeamKeepsItsValuesThroughXml() {
        final XmlTeam team = new XmlTeam();
        team.id = 7;
        team.name = "Red";
        team.created = "5 Jan, maybe";
        final StringWriter xml = new StringWriter();
        JAXB.marshal(team, xml);
        final String text = xml.toString();
        assertEquals(true, text.contains("<id>7</id>") && text.contains("<name>Red</name>")
                && text.contains("<created>5 Jan, maybe</created>"));
        final XmlTeam back = JAXB.unmarshal(new StringReader(text), XmlTeam.class);
        assertEquals("7 Red 5 Jan, maybe", back.id + " " + back.name + " " + back.created);
    }
}

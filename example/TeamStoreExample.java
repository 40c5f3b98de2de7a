// Does the host application's part for 001_test's team store: opens an Active Objects
// EntityManager on an HSQLDB database, then adds, updates, deletes and lists teams, printing each
// as XmlTeam XML. Run in single-file mode on 001_test's classpath (see the README), with the JDBC
// URL as argument (an in-memory database by default).
import com.atlassian.test.resource.XmlTeam;
import com.atlassian.test.testplugin.DAO.TeamDAO;
import com.atlassian.test.testplugin.DAO.TeamDAOImpl;
import com.atlassian.test.testplugin.entity.TeamEntity;
import com.atlassian.test.testplugin.pojo.Team;

import javax.xml.bind.JAXB;

import net.java.ao.EntityManager;

public class TeamStoreExample {
    public static void main(String[] args) throws Exception {
        final String url = args.length > 0 ? args[0] : "jdbc:hsqldb:mem:teams";
        final TeamDAO teams = new TeamDAOImpl(new EntityManager(url, "SA", ""));
        final TeamEntity red = teams.addTeam(team("Red", "2026-01-05"));
        final TeamEntity blue = teams.addTeam(team("Blue", null));
        teams.addTeam(team("Green", "2026-03-01"));
        teams.updateTeam(red.getID(), team("Crimson", red.getCreated()));
        teams.deleteTeam(blue.getID());
        for (TeamEntity entity : teams.getTeams()) {
            final XmlTeam xml = new XmlTeam();
            xml.id = entity.getID();
            xml.name = entity.getName();
            xml.created = entity.getCreated();
            JAXB.marshal(xml, System.out);
        }
    }

    private static Team team(String name, String created) {
        return new Team() {
            private String teamName = name;
            private String teamCreated = created;

            public String getName() {
                return teamName;
            }

            public void setName(String name) {
                teamName = name;
            }

            public String getCreated() {
                return teamCreated;
            }

            public void setCreated(String created) {
                teamCreated = created;
            }
        };
    }
}

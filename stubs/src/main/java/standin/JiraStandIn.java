// Stand-in: a small Jira server for trying and testing the listener here, since a real Jira can't
// be had. It keeps issues in memory and answers the REST API v2 calls that JiraRestClient makes;
// see the README. Run: java -cp <stubs jar + gson> standin.JiraStandIn <port>
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class JiraStandIn {
    private static final String API = "/rest/api/2";
    /**
     * One JQL clause, "field = value" or "field ~ value", the value bare or in double quotes,
     * followed by AND or the end.
     */
    private static final Pattern CLAUSE =
            Pattern.compile("\\G\\s*(\\w+)\\s*([=~])\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^\\s\"]+)\\s*(?:(?i:AND)\\s+|$)");
    private static final Pattern ISSUE_PATH = Pattern.compile("/issue/([A-Z][A-Z0-9]*-\\d+)(/comment|/transitions)?");

    private final HttpServer server;
    private final Map<String, Map<String, Object>> issues = new LinkedHashMap<>();

    private JiraStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(API, this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        final JiraStandIn jira = start(Integer.parseInt(args[0]));
        System.out.println("Jira stand-in listening on " + jira.url());
    }

    public static JiraStandIn start(int port) throws IOException {
        return new JiraStandIn(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            final String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Any Basic header is accepted and its credentials are never checked, whereas Jira
            // rejects wrong ones with 401.
            if (auth == null || !auth.startsWith("Basic ")) {
                Replies.error(exchange, 401, "basic authentication required");
                return;
            }
            final String method = exchange.getRequestMethod();
            final String path = exchange.getRequestURI().getPath().substring(API.length());
            final Matcher issuePath = ISSUE_PATH.matcher(path);
            if (path.equals("/search") && method.equals("GET")) {
                search(exchange);
            } else if (path.equals("/issue") && method.equals("POST")) {
                create(exchange);
            } else if (!issuePath.matches() || !issues.containsKey(issuePath.group(1))) {
                Replies.error(exchange, 404, "no such resource: " + method + " " + path);
            } else {
                final String key = issuePath.group(1);
                final String action = Objects.toString(issuePath.group(2), "") + " " + method;
                switch (action) {
                    case " GET" -> Replies.send(exchange, 200, json(key));
                    case " PUT" -> update(exchange, key);
                    case "/comment POST" -> comment(exchange, key);
                    case "/transitions GET" -> Replies.send(exchange, 200,
                            Map.of("transitions", transitionsFrom(status(key))));
                    case "/transitions POST" -> transition(exchange, key);
                    default -> Replies.error(exchange, 405, "not allowed: " + method + " " + path);
                }
            }
        } catch (RuntimeException e) {
            Replies.error(exchange, 400, String.valueOf(e.getMessage()));
        }
    }

    private void search(HttpExchange exchange) throws IOException {
        final Map<String, String> query = new LinkedHashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            final String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        final List<Clause> clauses = parseJql(query.getOrDefault("jql", ""));
        // Only jql and maxResults are read, so startAt and fields are ignored, and JQL is limited
        // to AND-joined = and ~ clauses.
        final int max = Integer.parseInt(query.getOrDefault("maxResults", "50"));
        final List<Map<String, Object>> found = issues.keySet().stream()
                .filter(key -> clauses.stream().allMatch(c -> c.matches(issues.get(key))))
                .limit(max)
                .map(this::json)
                .toList();
        // total counts only the issues returned after the limit, whereas Jira reports every match.
        Replies.send(exchange, 200, Map.of("total", found.size(), "issues", found));
    }

    private void create(HttpExchange exchange) throws IOException {
        final Map<String, Object> fields = fieldsOf(Replies.readJson(exchange));
        for (String required : List.of("project", "issuetype", "summary")) {
            if (fields.get(required) == null) {
                Replies.error(exchange, 400, "field " + required + " is required");
                return;
            }
        }
        final Object project = ((Map<?, ?>) fields.get("project")).get("key");
        final String key = project + "-" + (issues.keySet().stream().filter(k -> k.startsWith(project + "-")).count() + 1);
        // New issues always start as Open, with no field validation, and their keys are numbered
        // from the count of the project's existing keys.
        fields.put("status", Map.of("name", "Open"));
        fields.put("comment", Map.of("comments", new ArrayList<>()));
        issues.put(key, fields);
        System.out.println("Jira stand-in: created " + key + " " + Replies.GSON.toJson(fields));
        final Map<String, Object> answer = json(key);
        // The reply holds key and self but no id, unlike Jira's create answer.
        answer.remove("fields");
        Replies.send(exchange, 201, answer);
    }

    private void update(HttpExchange exchange, String key) throws IOException {
        final Map<String, Object> fields = fieldsOf(Replies.readJson(exchange));
        // Only the fields object is applied, each value replacing the stored one, so Jira's update
        // operations are not supported and a body without fields fails with 400.
        issues.get(key).putAll(fields);
        System.out.println("Jira stand-in: updated " + key + " " + Replies.GSON.toJson(fields));
        Replies.send(exchange, 204, null);
    }

    @SuppressWarnings("unchecked")
    private void comment(HttpExchange exchange, String key) throws IOException {
        final Object body = Replies.readJson(exchange).get("body");
        ((List<Object>) ((Map<String, Object>) issues.get(key).get("comment")).get("comments"))
                .add(Map.of("body", body));
        System.out.println("Jira stand-in: comment on " + key + ":\n" + body);
        // Echoes just the body, without the id, author and dates Jira returns.
        Replies.send(exchange, 201, Map.of("body", body));
    }

    @SuppressWarnings("unchecked")
    private void transition(HttpExchange exchange, String key) throws IOException {
        final Object id = ((Map<String, Object>) Replies.readJson(exchange).get("transition")).get("id");
        final Map<String, Object> chosen = transitionsFrom(status(key)).stream()
                .filter(t -> t.get("id").equals(id)).findFirst().orElse(null);
        if (chosen == null) {
            Replies.error(exchange, 400, "transition " + id + " is not available from " + status(key));
            return;
        }
        // Any fields or update given in the transition request are ignored.
        issues.get(key).put("status", chosen.get("to"));
        System.out.println("Jira stand-in: " + key + " " + chosen.get("name") + " -> " + status(key));
        Replies.send(exchange, 204, null);
    }

    /**
     * The workflow: an open or reopened issue can be closed, a closed one reopened.
     */
    private static List<Map<String, Object>> transitionsFrom(String status) {
        return "Closed".equals(status)
                ? List.of(Map.of("id", "3", "name", "Reopen Issue", "to", Map.of("name", "Reopened")))
                : List.of(Map.of("id", "2", "name", "Close Issue", "to", Map.of("name", "Closed")));
    }

    private String status(String key) {
        return (String) ((Map<?, ?>) issues.get(key).get("status")).get("name");
    }

    private Map<String, Object> json(String key) {
        final Map<String, Object> issue = new LinkedHashMap<>();
        issue.put("key", key);
        issue.put("self", url() + API + "/issue/" + key);
        issue.put("fields", issues.get(key));
        return issue;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> fieldsOf(Map<String, Object> request) {
        return new LinkedHashMap<>((Map<String, Object>) Objects.requireNonNull(request.get("fields"), "no fields"));
    }

    private static List<Clause> parseJql(String jql) {
        final String text = jql.trim();
        final List<Clause> clauses = new ArrayList<>();
        // \G makes each clause start where the one before it ended.
        final Matcher m = CLAUSE.matcher(text);
        int end = 0;
        while (end < text.length() && m.find()) {
            final String value = m.group(3).startsWith("\"")
                    ? m.group(3).substring(1, m.group(3).length() - 1).replaceAll("\\\\(.)", "$1")
                    : m.group(3);
            clauses.add(new Clause(m.group(1), m.group(2), value));
            end = m.end();
        }
        if (end < text.length()) {
            throw new IllegalArgumentException("JQL not understood from: " + text.substring(end));
        }
        return clauses;
    }

    record Clause(String field, String operator, String value) {
        boolean matches(Map<String, Object> fields) {
            return matches(fields.get(field));
        }

        /**
         * "=" compares whole values, "~" looks for the text, both ignoring case. A list matches
         * when one element does, an object when its key, name, value or id does.
         */
        private boolean matches(Object fieldValue) {
            if (fieldValue instanceof List<?> list) {
                return list.stream().anyMatch(this::matches);
            }
            if (fieldValue instanceof Map<?, ?> object) {
                return Stream.of("key", "name", "value", "id").map(object::get).anyMatch(this::matches);
            }
            if (fieldValue == null) {
                return false;
            }
            final String text = fieldValue.toString();
            return operator.equals("=") ? text.equalsIgnoreCase(value) : text.toLowerCase().contains(value.toLowerCase());
        }
    }
}

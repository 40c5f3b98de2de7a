// Stand-in: a small Bitbucket server for trying and testing the listener here, since a real one
// can't be had. It serves git over HTTP from a folder of bare repositories through git's own
// http-backend, and records the pull requests opened through its REST API; see the README.
// Run: java -cp <stubs jar + gson> standin.BitbucketStandIn <port> <folder of PROJECT/slug.git>
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BitbucketStandIn {
    private static final Pattern PULL_REQUESTS =
            Pattern.compile("/rest/api/1\\.0/projects/([^/]+)/repos/([^/]+)/pull-requests/?");

    private final HttpServer server;
    private final Path repositories;
    private final Map<String, List<Map<String, Object>>> pullRequests = new LinkedHashMap<>();

    private BitbucketStandIn(int port, Path repositories) throws IOException {
        this.repositories = repositories.toAbsolutePath();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/scm/", this::git);
        server.createContext("/rest/api/1.0/", this::pullRequests);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        final BitbucketStandIn bitbucket = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Bitbucket stand-in listening on " + bitbucket.url() + ", repositories in " + args[1]);
    }

    public static BitbucketStandIn start(int port, Path repositories) throws IOException {
        return new BitbucketStandIn(port, repositories);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Hands the request to "git http-backend" as a CGI script; pushes are allowed.
     */
    private void git(HttpExchange exchange) throws IOException {
        final ProcessBuilder cgi = new ProcessBuilder("git", "http-backend")
                .redirectError(ProcessBuilder.Redirect.INHERIT);
        final Map<String, String> env = cgi.environment();
        env.put("GIT_PROJECT_ROOT", repositories.toString());
        env.put("GIT_HTTP_EXPORT_ALL", "1");
        env.put("REMOTE_USER", "stand-in");
        env.put("REMOTE_ADDR", "127.0.0.1");
        env.put("PATH_INFO", exchange.getRequestURI().getRawPath().substring("/scm".length()));
        env.put("REQUEST_METHOD", exchange.getRequestMethod());
        env.put("QUERY_STRING", Objects.toString(exchange.getRequestURI().getRawQuery(), ""));
        putHeader(exchange, env, "Content-Type", "CONTENT_TYPE");
        putHeader(exchange, env, "Content-Encoding", "HTTP_CONTENT_ENCODING");
        putHeader(exchange, env, "Git-Protocol", "GIT_PROTOCOL");
        final Process process = cgi.start();
        final Thread feeder = Thread.ofVirtual().start(() -> {
            try (InputStream in = exchange.getRequestBody(); OutputStream out = process.getOutputStream()) {
                in.transferTo(out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        try (InputStream out = process.getInputStream(); exchange) {
            int status = 200;
            for (String line = readLine(out); !line.isEmpty(); line = readLine(out)) {
                final String[] header = line.split(":\\s*", 2);
                if (header[0].equalsIgnoreCase("Status")) {
                    status = Integer.parseInt(header[1].substring(0, 3));
                } else {
                    exchange.getResponseHeaders().add(header[0], header[1]);
                }
            }
            exchange.sendResponseHeaders(status, 0);
            out.transferTo(exchange.getResponseBody());
            feeder.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void putHeader(HttpExchange exchange, Map<String, String> env, String header, String variable) {
        final String value = exchange.getRequestHeaders().getFirst(header);
        if (value != null) {
            env.put(variable, value);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        final ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8).strip();
    }

    private synchronized void pullRequests(HttpExchange exchange) throws IOException {
        final Matcher path = PULL_REQUESTS.matcher(exchange.getRequestURI().getPath());
        if (!path.matches()) {
            Replies.error(exchange, 404, "no such resource: " + exchange.getRequestURI().getPath());
            return;
        }
        final String repo = path.group(1) + "/" + path.group(2) + ".git";
        final List<Map<String, Object>> recorded = pullRequests.computeIfAbsent(repo, r -> new ArrayList<>());
        if (exchange.getRequestMethod().equals("GET")) {
            Replies.send(exchange, 200, Map.of("size", recorded.size(), "values", recorded));
            return;
        }
        final String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.matches("Bearer \\S+")) {
            Replies.error(exchange, 401, "a bearer token is required");
            return;
        }
        try {
            final Map<String, Object> request = Replies.readJson(exchange);
            final String from = (String) ((Map<?, ?>) request.get("fromRef")).get("id");
            final String to = (String) ((Map<?, ?>) request.get("toRef")).get("id");
            if (!hasRef(repo, from)) {
                Replies.error(exchange, 409, "source branch " + from + " is not in " + repo);
                return;
            }
            final List<Object> reviewers = new ArrayList<>();
            for (Object reviewer : (List<?>) request.getOrDefault("reviewers", List.of())) {
                reviewers.add(((Map<?, ?>) ((Map<?, ?>) reviewer).get("user")).get("name"));
            }
            final Map<String, Object> pullRequest = new LinkedHashMap<>();
            pullRequest.put("id", recorded.size() + 1);
            pullRequest.put("title", request.get("title"));
            pullRequest.put("fromRef", Map.of("id", from));
            pullRequest.put("toRef", Map.of("id", to));
            pullRequest.put("reviewers", reviewers);
            recorded.add(pullRequest);
            System.out.println("Bitbucket stand-in: pull request in " + repo + " " + Replies.GSON.toJson(pullRequest));
            Replies.send(exchange, 201, pullRequest);
        } catch (RuntimeException e) {
            Replies.error(exchange, 400, "bad pull request: " + e);
        }
    }

    private boolean hasRef(String repo, String ref) throws IOException {
        final Path gitDir = repositories.resolve(repo);
        if (ref == null || !Files.isDirectory(gitDir)) {
            return false;
        }
        try {
            return new ProcessBuilder("git", "--git-dir", gitDir.toString(), "rev-parse", "--verify", "--quiet", ref)
                    .redirectErrorStream(true).start().waitFor() == 0;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}

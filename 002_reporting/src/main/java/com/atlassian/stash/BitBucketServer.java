/*
 * Publishes working-copy changes from a Bitbucket repository as a pull request to master. Builder
 * gathers the user and repository names, checks them and the server URL from Properties, and makes
 * a Repo. Repo runs git through a GitShim to point origin at the server and push a commit to a new
 * branch. It then hands out PullRequest objects that POST to the REST API. pushWorkspace pushes to
 * the origin that setOriginURL configures, and perform refers to the branch that push created, so
 * the calls go in that order for one branch.
 */
package com.atlassian.stash;

import com.atlassian.Properties;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A repository on a Bitbucket server, at the base URL of Properties.bitbucketUrl(), and its
 * working copy: push the working copy's changes to a new branch and open a pull request from it.
 */
public final class BitBucketServer {
    private static final String TARGET_BRANCH = "master";
    private static final String TITLE = "Mark flaky tests as ignored";

    private BitBucketServer() {
    }

    public static Builder withGit(GitShim git) {
        return new Builder(git);
    }

    public static final class Builder {
        private final GitShim git;
        private String userName;
        private String userEmail;
        private String project;
        private String slug;

        private Builder(GitShim git) {
            this.git = git;
        }

        public Builder withUser(String userName, String userEmail) {
            this.userName = userName;
            this.userEmail = userEmail;
            return this;
        }

        public Builder forRepo(String project, String slug) {
            this.project = project;
            this.slug = slug;
            return this;
        }

        /**
         * @throws IllegalArgumentException naming the first value that is missing
         */
        public Repo build() {
            // Blank counts as missing, so a value of only spaces fails too; the checks run in this
            // order and stop at the first missing value.
            require(Properties.bitbucketUrl(), "junitflakylistener.bitbucketUrl");
            require(userName, "junitflakylistener.repoUserName");
            require(userEmail, "junitflakylistener.repoUserEmail");
            require(project, "junitflakylistener.repoProject");
            require(slug, "junitflakylistener.repoSlug");
            return new Repo(git, Properties.bitbucketUrl().replaceAll("/+$", ""), userName, userEmail, project, slug);
        }

        private static void require(String value, String setting) {
            if (StringUtils.isBlank(value)) {
                throw new IllegalArgumentException("Not proposing flaky tests as a pull request: " + setting + " is not set");
            }
        }
    }

    public static final class Repo {
        private final GitShim git;
        private final String baseUrl;
        private final String userName;
        private final String userEmail;
        private final String project;
        private final String slug;

        private Repo(GitShim git, String baseUrl, String userName, String userEmail, String project, String slug) {
            this.git = git;
            this.baseUrl = baseUrl;
            this.userName = userName;
            this.userEmail = userEmail;
            this.project = project;
            this.slug = slug;
        }

        /**
         * Points the working copy's remote "origin" at this repository on the server.
         */
        public void setOriginURL() throws URISyntaxException, IOException {
            final URI origin = new URI(baseUrl + "/scm/" + project + "/" + slug + ".git");
            if (!origin.isAbsolute()) {
                throw new URISyntaxException(origin.toString(), "the Bitbucket URL is not absolute");
            }
            // git remote prints one remote name per line, so splitting on whitespace tells whether
            // origin exists; git remote add fails for an existing name, so set-url is used then.
            final boolean hasOrigin = Arrays.asList(git.git("remote").split("\\s+")).contains("origin");
            git.git("remote", hasOrigin ? "set-url" : "add", "origin", origin.toString());
        }

        /**
         * Commits the changed tracked files as the configured user and pushes that commit to a new
         * branch on origin; the working copy's own branch, index and files stay as they are.
         */
        public void pushWorkspace(String branch) throws IOException {
            // git stash create records the tracked changes as a commit without changing the index,
            // the files or the stash list, and prints nothing when there are no changes.
            final String changes = git.git(asUser("stash", "create"));
            if (changes.isEmpty()) {
                throw new IOException("No changed tracked files to push to " + branch);
            }
            // The new commit takes the stash commit's tree with HEAD as its only parent, so the
            // changes land as one plain commit on top of HEAD instead of the stash's two-parent
            // commit.
            final String commit = git.git(asUser("commit-tree", changes + "^{tree}", "-p", "HEAD", "-m", TITLE));
            // Pushing the commit id to a full ref name creates the branch on the server with no
            // local branch or checkout.
            git.git("push", "origin", commit + ":refs/heads/" + branch);
        }

        public PullRequest openPullRequestFrom(String branch) {
            return new PullRequest(this, branch);
        }

        /**
         * Puts the four arguments -c user.name=... -c user.email=... first, so this one git
         * command uses the configured identity; e.g. ("stash", "create") becomes six arguments.
         */
        private String[] asUser(String... args) {
            final String[] command = new String[args.length + 4];
            System.arraycopy(new String[] {"-c", "user.name=" + userName, "-c", "user.email=" + userEmail}, 0, command, 0, 4);
            System.arraycopy(args, 0, command, 4, args.length);
            return command;
        }

        /**
         * The fromRef/toRef shape that the pull-request body needs: a full ref name plus the
         * repository's slug and project key.
         */
        private Map<String, Object> ref(String branch) {
            return Map.of("id", "refs/heads/" + branch,
                    "repository", Map.of("slug", slug, "project", Map.of("key", project)));
        }
    }

    public static final class PullRequest {
        private final Repo repo;
        private final String branch;
        private List<String> reviewers = List.of();
        /**
         * Stays empty until withOAuth is called, in which case perform sends the header "Bearer "
         * with no token.
         */
        private String token = "";

        private PullRequest(Repo repo, String branch) {
            this.repo = repo;
            this.branch = branch;
        }

        /**
         * Null or blank names are left out.
         */
        public PullRequest withReviewers(String... userNames) {
            // Each call replaces the earlier list rather than adding to it.
            reviewers = Arrays.stream(userNames).filter(StringUtils::isNotBlank).toList();
            return this;
        }

        public PullRequest withOAuth(String token) {
            this.token = StringUtils.defaultString(token);
            return this;
        }

        /**
         * Opens the pull request from the branch to master.
         *
         * @throws IOException when the server can't be reached or answers other than 2xx
         */
        public void perform() throws IOException {
            final Map<String, Object> body = Map.of(
                    "title", TITLE,
                    "description", "Flaky tests found on " + TARGET_BRANCH + " are annotated with @Ignore for review.",
                    "fromRef", repo.ref(branch),
                    "toRef", repo.ref(TARGET_BRANCH),
                    "reviewers", reviewers.stream().map(name -> Map.of("user", Map.of("name", name))).toList());
            final HttpRequest request = HttpRequest.newBuilder(URI.create(repo.baseUrl + "/rest/api/1.0/projects/"
                            + repo.project + "/repos/" + repo.slug + "/pull-requests"))
                    .header("Authorization", "Bearer " + token)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(new Gson().toJson(body)))
                    .build();
            // try-with-resources closes the client after its one request.
            try (HttpClient http = HttpClient.newHttpClient()) {
                final HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
                // Integer division keeps the hundreds digit, so any status from 200 to 299 passes;
                // e.g. 201 / 100 is 2, while 409 / 100 is 4 and throws.
                if (response.statusCode() / 100 != 2) {
                    throw new IOException("Opening the pull request from " + branch + " failed with "
                            + response.statusCode() + ": " + response.body());
                }
            } catch (InterruptedException e) {
                // The interrupt flag is set again before wrapping, so callers further up can still
                // see the interruption.
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while opening the pull request from " + branch, e);
            }
        }
    }
}

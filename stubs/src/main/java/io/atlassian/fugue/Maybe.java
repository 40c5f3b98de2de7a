// Stand-in: a small replacement of fugue's Maybe with only the member this project calls.
package io.atlassian.fugue;

/**
 * A value that may be absent.
 */
public interface Maybe<A> {
    boolean isDefined();
}

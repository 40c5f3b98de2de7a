package example;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SampleTest {
    private static int flakyRuns;

    @Test
    public void flaky() {
        assertTrue("fails on its first run only", ++flakyRuns > 1);
    }

    @Test
    public void stable() {
        assertTrue(true);
    }
}

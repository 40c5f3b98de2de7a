/*
 * Turns a map of "class#method" test names to issue keys into FlakeyTransform.Params and streams
 * them over a GoChan that a single background thread fills while the caller reads. Each class's
 * source root is found by searching the "src" directories under the git root for a matching
 * test/java file. Names that don't split, or whose class file isn't found, are skipped. The
 * channel is closed when the loop ends, even if it throws.
 */
package com.atlassian.test.reporting.repo.tools;

import com.atlassian.code.transforms.add.annotation.FlakeyTransform;
import com.atlassian.concurrent.GoChan;
import com.atlassian.concurrent.GoChanReader;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class TransformTestNamesToSpoonParams implements BiFunction<File, Map<String, String>, GoChanReader<FlakeyTransform.Params>>
{
  /**
   * Greedy first group and anchored end split at the last '#': "a.b.C#test" gives class "a.b.C"
   * and method "test". A name without a '#' doesn't match.
   */
  private static final Pattern testNameSplitter = Pattern.compile("^(.*)#(.*?)$");

  /**
   * Lists the directories under gitRoot (no files, because of FalseFileFilter; TrueFileFilter
   * recurses into subdirectories) and keeps those named "src".
   */
  public static Collection<File> getAllSourceDirsUnder(File gitRoot) {
      return FileUtils.listFilesAndDirs(gitRoot, FalseFileFilter.INSTANCE, TrueFileFilter.INSTANCE)
              .stream().filter(x -> x.getName().equals("src")).collect(Collectors.toList());
  }

   public static Function<String,String> sourcePath(String fullyQualifiedClassName) {
       // The root must end with '/': root "/r/src/test/java/" with "a.b.C" gives
       // "/r/src/test/java/a/b/C.java".
       return root -> root + fullyQualifiedClassName.replace('.', '/') + ".java";
   }

   /**
    * Returns the test/java path, with a trailing slash, of the first src dir whose tree holds the
    * class file, or empty if none does; which one is first follows the listing order.
    */
   public static Optional<String> srcDirContainingClass(Collection<File> srcDirs, String className) {
       return srcDirs.stream()
               .map(x -> x.getAbsolutePath() + "/test/java/")
               .filter(x -> new File(sourcePath(className).apply(x)).exists())
               .findFirst();
   }

  static final DateFormat YMDFormat  = new SimpleDateFormat("yyyy/MM/dd");

  @Override
  public GoChanReader<FlakeyTransform.Params> apply(File gitRoot, Map<String, String> testNameIssueKeyPairs) {
    // Returned before the worker fills it, so the caller consumes Params as they are sent.
    GoChan<FlakeyTransform.Params> q  = new GoChan<>();

    Collection<File> srcDirs = getAllSourceDirsUnder(gitRoot);

    final ExecutorService executor = Executors.newFixedThreadPool(1);
    executor.execute(() -> {

      try {
        Calendar cal = Calendar.getInstance();
        // Computed once, so every Params from one call shares the same stamp.
        cal.add(Calendar.MONTH, 3); // 3 months ahead

        String timestamp = YMDFormat.format(cal.getTime());

        for(Map.Entry<String,String> e : testNameIssueKeyPairs.entrySet()) {
          Matcher m = testNameSplitter.matcher(e.getKey());
          if (!m.matches()) {
            System.out.println("Unable to identify test method: " + e.getKey());
            continue;
          }
          try {
            FlakeyTransform.Params p    = new FlakeyTransform.Params();

            p.className   = m.group(1);
            p.methodName  = m.group(2);
            p.jiraIssueKey= e.getValue();
            p.timeStamp   = timestamp;
            // get() throws NoSuchElementException when no src dir holds the class; the catch below
            // drops just this entry.
            p.srcRoot     = srcDirContainingClass(srcDirs,p.className).get();

            // send can throw InterruptedException, which also skips only this entry.
            q.send(p);
          } catch (NoSuchElementException | InterruptedException x) {
            // ignore as this is likely a class that doesn't exist
          }
        }
      } finally {
        // Closing in finally lets the reader see the end of the stream even if the loop throws.
        q.close();
      }

    });
    // lets the pool's thread end once the task is done
    executor.shutdown();

    return q;
  }

  private static class NoFilesFilter implements IOFileFilter {
    @Override
    public boolean accept(File file) {
      return (file.isDirectory() && file.getName().equals("src"));
    }

    @Override
    public boolean accept(File file, String s) {
      return false;
    }
  }

}

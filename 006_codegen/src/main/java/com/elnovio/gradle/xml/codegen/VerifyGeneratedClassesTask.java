package com.elnovio.gradle.xml.codegen;

import com.elnovio.pl.codegen.api.inputspecs.VerifyGeneratedClassesInputSpec;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.util.CheckClassAdapter;

public class VerifyGeneratedClassesTask implements Consumer<VerifyGeneratedClassesInputSpec> {

  @Override
  public void accept(VerifyGeneratedClassesInputSpec inputSpec) {
    verifyGeneratedClasses(inputSpec);
  }

  private static final Logger LOGGER = Logger.getLogger(VerifyGeneratedClassesTask.class.getName());

  /**
   * Verifies every .class file under the classes directory with ASM, failing with the verification report of the
   * first class that does not pass.
   *
   * @param inputSpec input objects to configure the class verifier
   */
  private void verifyGeneratedClasses(VerifyGeneratedClassesInputSpec inputSpec) {

    // Parent is this class's own loader, so types on the given classpath and types visible to the
    // plugin can both be resolved when ASM checks frames that mention other classes.
    // The loader is closed after the walk, so the classpath's jars are not left open.
    try (URLClassLoader classLoader = new URLClassLoader(getUrlsFromFiles(inputSpec.getClasspath()), this.getClass().getClassLoader())) {
      // One-element array so the anonymous visitor can increment a count captured from this
      // method.
      final int[] classesChecked = {0};
      Files.walkFileTree(inputSpec.getClassesDir().toPath(), new SimpleFileVisitor<Path>() {
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
          if (attrs.isRegularFile() && file.getFileName().toString().endsWith(".class")) {
            // Throws on the first class that fails, which ends the walk, so later classes are not
            // checked.
            verifyClassFile(file, classLoader);
            classesChecked[0]++;
          }
          return FileVisitResult.CONTINUE;
        }
      });
      // Reached only when every class passed.
      LOGGER.info("Verified " + classesChecked[0] + " classes. No errors found.");

    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static URL[] getUrlsFromFiles(List<File> files) {
    return files.stream().map(VerifyGeneratedClassesTask::convertFileToUrl).toArray(URL[]::new);
  }

  private static URL convertFileToUrl(File file) {
    URL url;
    try {
      url = file.toURI().toURL();
    } catch (MalformedURLException e) {
      throw new RuntimeException(e.getMessage(), e);
    }
    return url;
  }

  private void verifyClassFile(Path file, URLClassLoader classLoader) throws IOException {

    byte[] bytes = Files.readAllBytes(file);

    ClassReader classReader = new ClassReader(bytes);

    StringBufferWriter writer = new StringBufferWriter();

    // With printResults false, ASM writes to the writer only when analysis finds a problem.
    CheckClassAdapter.verify(classReader, classLoader, false, new PrintWriter(writer));

    String verificationReport = writer.getVerificationReport();
    // An empty report means the class passed; any text is the failure message.
    if (!verificationReport.isEmpty()) {
      throw new RuntimeException(verificationReport);
    }
  }

  /**
   * Collects ASM's printed output in memory; flush and close have nothing to release.
   */
  private static class StringBufferWriter extends Writer {
    private final StringBuilder sb = new StringBuilder();

    @Override
    public void write(@NotNull char[] cbuf, int off, int len) {
      String message = new String(cbuf, off, len);
      sb.append(message);
    }

    @Override
    public void flush() {
      // no-op
    }

    @Override
    public void close() {
      // no-op
    }

    String getVerificationReport() {
      return sb.toString();
    }
  }
}

/*
 * Tests the program end to end by running Main in a separate JVM whose working folder is the
 * temporary directory, with stdout and stderr merged into one file named out. Each test checks
 * exit codes and that file's text. run waits for the program to finish, and output and
 * assertOutputContains read the file afterwards. Each start overwrites out, so assertions only see
 * the latest run.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the built program as a child process in a temporary working folder, as a user runs it. */
class MainTest {
    @TempDir
    Path dir;

    private Process start(String... args) throws IOException {
        // Uses the current JVM's java binary and target/classes, so the main classes must be
        // compiled first. The path is made absolute because the child runs in the temporary
        // directory.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", Path.of("target/classes").toAbsolutePath().toString(), "org.example.Main"));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("out").toFile()).start();
    }

    private int run(String... args) throws Exception {
        Process process = start(args);
        // A hung program fails here after 60 seconds instead of exitValue throwing.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return process.exitValue();
    }

    private String output() throws IOException {
        return Files.readString(dir.resolve("out"));
    }

    private void assertOutputContains(String expected) throws IOException {
        String output = output();
        // The full output is the failure message, so a miss shows what was printed.
        assertTrue(output.contains(expected), output);
    }

    @Test
    void runsTheCommandAndExitsWithItsCode() throws Exception {
        assertEquals(3, run("-command", "sh", "-c", "echo hello; exit 3"));
        assertOutputContains("COMMAND:[sh, -c, echo hello; exit 3]");
        assertOutputContains("hello\n");
        assertOutputContains("Command Process exited with code: 3");
        assertEquals(0, run("-command", "true"));
        assertOutputContains("Command Process exited with code: 0");
    }

    @Test
    void wrongArgumentsOrAFailedStartExitWithOne() throws Exception {
        assertEquals(1, run());
        assertOutputContains("Usage: myprogram -command <command>");
        assertEquals(1, run("-cmd", "sh", "-c", "exit 0"));
        assertOutputContains("Usage: myprogram -command <command>");
        // The temporary directory is empty, so this relative command cannot start.
        assertEquals(1, run("-command", "./no-such-command"));
        assertOutputContains("COMMAND:[./no-such-command]");
        String output = output();
        assertFalse(output.contains("Command Process exited"), output);
    }

    @Test
    void reportsFilesCreatedInTheResultsFolder() throws Exception {
        // The delays make the results folder appear only after the program has started, and the
        // two files only after the folder exists.
        assertEquals(0, run("-command", "sh", "-c", "sleep 2; mkdir -p build/allure-results; sleep 3;"
                + " touch build/allure-results/a.json build/allure-results/b.json; sleep 3"));
        assertOutputContains("Waiting for directory to initialize");
        assertOutputContains("New file created: a.json");
        assertOutputContains("New file created: b.json");
    }

    @Test
    void stopsTheCommandWhenEnded() throws Exception {
        // exec replaces the shell with sleep, so the written PID is that of the long-running
        // command.
        Process process = start("-command", "sh", "-c", "echo $$ > pid; exec sleep 120");
        Path pid = dir.resolve("pid");
        // Polls for up to 300 × 100 ms = 30 seconds until the PID file has content.
        for (int i = 0; i < 300 && (!Files.exists(pid) || Files.readString(pid).isBlank()); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        // destroy asks for normal termination rather than a forced kill.
        process.destroy();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertOutputContains("Shutting down...");
        ProcessHandle command = ProcessHandle.of(Long.parseLong(Files.readString(pid).trim())).orElse(null);
        // Passes if the PID is already gone or it exits within 30 seconds. On timeout,
        // completeOnTimeout yields null and the assertion fails.
        assertTrue(command == null || command.onExit().completeOnTimeout(null, 30, TimeUnit.SECONDS).get() != null);
    }
}

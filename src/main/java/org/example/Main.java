/*
 * Runs the command given after the "-command" flag as a child process on this console, while one
 * background thread prints the names of files created in ./build/allure-results. The volatile
 * running flag is shared by main, the shutdown hook and the watcher. The program exits with the
 * child's exit code, or 1 if launching or waiting fails.
 */
package org.example;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Main {
    /**
     * Volatile so the watcher thread sees writes made by main and the shutdown hook.
     */
    private static volatile boolean running = true;

    public static void main(String[] args) {
        // Validate arguments
        if (args.length < 2 || !args[0].equals("-command")) {
            System.err.println("Usage: myprogram -command <command>");
            System.exit(1);
        }

        // Extract the command and its arguments
        String[] command = new String[args.length - 1];
        // Example: arguments "-command", "ls", "-l" give ["ls", "-l"], dropping the flag.
        System.arraycopy(args, 1, command, 0, args.length - 1);
        System.out.println("COMMAND:"+ Arrays.toString(command));

        // Directory to watch
        Path directory = Paths.get("./build/allure-results");

        // Start file watcher in a separate thread
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Watcher exceptions are only printed, so a watcher failure never stops the command.
        executor.submit(() -> {
            try {
                watchDirectory(directory);
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        });

        // Run the specified command
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            Process process = processBuilder.inheritIO().start();
            // Add a shutdown hook for cleanup
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                System.out.println("Shutting down...");
                if (running) {
                    running = false;
                    executor.shutdown();
                }
                process.destroy();
            }));

            int exitCode = process.waitFor();
            System.out.println("Command Process exited with code: " + exitCode);


            // Terminate the watcher when the process finishes
            running = false;
            executor.shutdown();
            // executor.shutdown does not interrupt a watcher blocked in take(), so exiting here is
            // what ends it.
            System.exit(exitCode);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            running = false;
            executor.shutdown();
            System.exit(1);
        }
    }

    private static void watchDirectory(Path directory) throws IOException, InterruptedException {
        try (WatchService watchService = FileSystems.getDefault().newWatchService()) {

            // Rechecks every 500 ms; if running is cleared first, the check below skips watching
            // entirely.
            while (!Files.exists(directory) && running) {
                System.out.println("Waiting for directory to initialize");
                Thread.sleep(500); // Wait for 500ms before checking again
            }

            if(Files.exists(directory)){
                // Only this directory is watched, not its subdirectories.
                directory.register(watchService, StandardWatchEventKinds.ENTRY_CREATE);

                while (running) {
                    WatchKey key;
                    try {
                        key = watchService.take();
                    } catch (InterruptedException ex) {
                        return;
                    }

                    for (WatchEvent<?> event : key.pollEvents()) {
                        if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
                            System.out.println("New file created: " + event.context());
                        }
                    }

                    // Without reset the key delivers no further events; false means the directory
                    // can no longer be watched.
                    boolean valid = key.reset();
                    if (!valid) {
                        break;
                    }
                }
            }
        }
    }
}

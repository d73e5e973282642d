package com.company;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The scratch install folder that the tests run in: surefire's workingDirectory, target/install. */
public class InstallFolder {
    /**
     * The JVM working directory. Every helper resolves names against it, so the tests depend on
     * where they are started.
     */
    public static final Path DIR = Paths.get("").toAbsolutePath();

    /** Empties the folder, then lays src/log4j.properties, an empty tasks/ and the KSL.exe stand-in. */
    public static void lay() throws IOException {
        // Guards the delete below, which empties whatever folder the tests were started in.
        assertTrue(DIR.endsWith(Paths.get("target", "install")), "run the tests with mvn, in target/install");
        try (Stream<Path> all = Files.walk(DIR)) {
            // Reverse order visits children before their parent, so each folder is empty when
            // deleted. DIR itself stays.
            all.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(DIR)).forEach(p -> p.toFile().delete());
        }
        // Maven sets this property; without it Paths.get(null) throws NullPointerException.
        Path basedir = Paths.get(System.getProperty("basedir"));
        Files.createDirectories(DIR.resolve("src"));
        Files.copy(basedir.resolve("src/log4j.properties"), DIR.resolve("src/log4j.properties"));
        Files.createDirectories(DIR.resolve("tasks"));
        // COPY_ATTRIBUTES carries the file's attributes over, including its permissions.
        Files.copy(basedir.resolve("stubs/KSL.exe"), DIR.resolve("KSL.exe"), StandardCopyOption.COPY_ATTRIBUTES);
    }

    public static void write(String name, String content) throws IOException {
        // Parent folders are made first so that nested names like tasks/x.tsk can be written.
        Files.createDirectories(DIR.resolve(name).getParent());
        Files.write(DIR.resolve(name), content.getBytes(StandardCharsets.UTF_8));
    }

    public static String read(String name) throws IOException {
        return new String(Files.readAllBytes(DIR.resolve(name)), StandardCharsets.UTF_8);
    }

    public static JsonObject readJson(String name) throws IOException {
        return JsonParser.parseString(read(name)).getAsJsonObject();
    }

    /** The lines the stand-ins in stubs/ wrote, once the last of them has a line containing {@code last}. */
    public static List<String> hostLog(String last) throws Exception {
        // Polls at most 50 times, 100 ms apart, so about 5 s. After that the log is read as it
        // stands, and a missing file throws.
        for (int i = 0; i < 50 && !(Files.exists(DIR.resolve("host.log")) && read("host.log").contains(last)); i++) {
            Thread.sleep(100);
        }
        return Files.readAllLines(DIR.resolve("host.log"));
    }

    /** Writes a zip of the given entry names and contents, in turn. */
    public static void zip(String name, String... entries) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(DIR.resolve(name)))) {
            // Arguments alternate name then content, so an odd count fails on the last name.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
    }

    /** A process that stands for the running agent, whose pid the update is given. */
    public static Process agent() throws IOException {
        // Lives 60 s unless destroyed or stopped. It needs a sleep command on the PATH.
        return new ProcessBuilder("sleep", "60").start();
    }
}

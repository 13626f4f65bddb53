/*
 * Loads every JSON file under the cartridge-configs classpath resource into a map from file name
 * to parsed Jackson tree. The public method finds the resource URL and picks a path by its
 * protocol: a plain directory is listed directly, while a jar location goes to
 * loadJsonNodesFromJar, which scans the archive's entries and fills the same map. Both paths parse
 * with an ObjectMapper that has registered any modules found on the classpath. Read errors are
 * logged rather than thrown, so the returned map may be partial or empty.
 */
package com.weldezo.wolfi.cartridge;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CartridgeConfigurationUtil {
    private static final Logger log = LogManager.getLogger(CartridgeConfigurationUtil.class);
    /**
     * Also serves as the prefix "cartridge-configs/" that jar entries are matched and trimmed
     * against.
     */
    public static final String CONFIG_RESOURCES = "cartridge-configs";

    public static Map<String, JsonNode> getCartridgeConfigurationNodeMap() {

        ObjectMapper jsonMapper = new ObjectMapper();
        jsonMapper.findAndRegisterModules();


        final Map<String, JsonNode> configNodes = new HashMap<>();

        try {
            log.info("Loading cartridge configuration files...");
            URL dirURL = CartridgeConfigurationUtil.class.getClassLoader().getResource(CONFIG_RESOURCES);
            assert dirURL != null;
            log.info("dirURL: {}, protocol: {}", dirURL, dirURL.getProtocol());

            // An exploded build gives a "file" URL, a packaged one gives "jar"; anything other
            // than "jar" is treated as a directory on disk.
            boolean isJar = dirURL.getProtocol().equals("jar");
            if (!isJar) {
                File folder = new File(dirURL.toURI());
                Arrays.stream(Objects.requireNonNull(folder.listFiles())).forEach(file -> {
                    // This is a substring check, so "a.json.bak" also matches; subdirectories are
                    // not descended into, and the key is the bare file name.
                    if (file.getName().contains(".json")) {
                        try {
                            // A file that fails to parse is logged and left out, and the remaining
                            // files still load.
                            configNodes.put(file.getName(), jsonMapper.readTree(file));
                        } catch (IOException e) {
                            log.error("Error reading .json cartridge configuration file: {}", file.getName(), e);
                        }
                    }
                });
            }
            else {
                String dirURLPath = dirURL.getPath();
                log.info("URL is in a jar file.  Trying 'jar' path dirURLPath: {}", dirURLPath);

                loadJsonNodesFromJar(dirURL, configNodes);
            }

            log.info("Found {} cartridge configuration files: ", configNodes.size());

            // print the configNodes map
            configNodes.forEach((key, value) -> {
                log.info("   file name: {}", key);
            });

            return configNodes;
        }
        catch (URISyntaxException e) {
            // Only toURI() throws this checked exception, which is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Fills the caller's map in place, keyed by the path after "cartridge-configs/", so
     * "BOOT-INF/classes/cartridge-configs/sub/a.json" becomes "sub/a.json". An IOException stops
     * the whole scan, but entries already added stay in the map.
     */
    static void loadJsonNodesFromJar(URL jarURL, Map<String, JsonNode> configNodes) {
        ObjectMapper jsonMapper = new ObjectMapper();
        jsonMapper.findAndRegisterModules();

        String dirURLPath = jarURL.getPath();
        log.debug("dirURLPath: {}", dirURLPath);

        // drop the leading "file:" and everything from the "!" separator to get the jar file path
        String jarPath;
        if (dirURLPath.contains("!")) {
            // For "file:/opt/app.jar!/cartridge-configs", substring(5, indexOf("!")) yields
            // "/opt/app.jar"; the 5 skips the "file:" prefix.
            jarPath = dirURLPath.substring(5, dirURLPath.indexOf("!"));
        } else {
            jarPath = dirURLPath;
        }

        // Decoding turns escapes such as "%20" back into the characters the file system expects.
        try (JarFile jar = new JarFile(URLDecoder.decode(jarPath, String.valueOf(StandardCharsets.UTF_8)))) {

            Enumeration<JarEntry> entries = jar.entries();

            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();

                if (name.contains(CONFIG_RESOURCES + "/") && name.contains(".json")) {
                    String entryName = name.substring(name.indexOf(CONFIG_RESOURCES + "/"));
                    entryName = entryName.substring(CartridgeConfigurationUtil.CONFIG_RESOURCES.length() + 1);

                    log.info("entryName: {}", entryName);

                    // Skips a match whose remainder after the prefix is empty, which would
                    // otherwise produce an empty key.
                    if (!entryName.isEmpty()) {
                        InputStream inputStream = jar.getInputStream(entry);
                        configNodes.put(entryName, jsonMapper.readTree(inputStream));
                    }
                }
            }
        } catch (IOException e) {
            log.error("Error location .json cartridge configurations", e);
        }
    }
}

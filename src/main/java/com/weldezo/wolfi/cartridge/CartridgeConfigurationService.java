/*
 * Loads every cartridge configuration once, when the shared instance is first requested, and
 * answers lookups from that in-memory list. For each file other than the defaults, top-level
 * fields the file lacks are filled from default-config.json, and the merged tree is converted into
 * a CartridgeConfigurationDto through its builder. A file that fails is logged and left out while
 * the rest still load.
 */
package com.weldezo.wolfi.cartridge;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CartridgeConfigurationService {
    private static final Logger log = LogManager.getLogger(CartridgeConfigurationService.class);
    public ObjectMapper jsonMapper;
    private static CartridgeConfigurationService instance;
    private final List<CartridgeConfigurationDto> cartridgeConfigurations;

    private CartridgeConfigurationService() {
        this.jsonMapper = new ObjectMapper();
        this.jsonMapper.findAndRegisterModules();
        this.cartridgeConfigurations = new ArrayList<>();

        // Get a map of file name to json node for all cartridge configurations
        Map<String, JsonNode> nodeMap = CartridgeConfigurationUtil.getCartridgeConfigurationNodeMap();
        // If the map has no default-config.json entry this is null; the deepCopy below then throws
        // for every file, so each one is logged and none is loaded.
        JsonNode defaultsNode = nodeMap.get("default-config.json");

        nodeMap.entrySet().forEach((entry) -> {
            try {
                String name = entry.getKey();
                // Uses contains rather than equals, so any file name that includes
                // default-config.json is skipped as well.
                if (name.contains("default-config.json")) {
                    return;
                }

                JsonNode configFileNode = entry.getValue();
                // mergeJsonNodes puts the defaults' child nodes themselves into its result, so
                // each file works on its own copy and no two configurations share a node.
                JsonNode defaultsCopy = defaultsNode.deepCopy(); // Avoid modifying the default config object
                JsonNode configNode = mergeJsonNodes(configFileNode, defaultsCopy);

                // A list missing from both the file and the defaults becomes an empty list,
                // because conversion goes through the builder's build.
                cartridgeConfigurations.add(jsonMapper.treeToValue(configNode, CartridgeConfigurationDto.class));
            } catch (Exception e) {
                log.error("Error reading .json cartridge configuration file: {}.  This configuration will not be usable by the application", entry.getKey(), e);

            }
        });
    }

    private JsonNode getDefaultJson() {
        return getJsonNode("default-config.json");
    }

    /**
     * Reads cartridge-configs/<fileName> from the classpath; any failure is logged and gives null.
     */
    private JsonNode getJsonNode(String fileName) {
        try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream("cartridge-configs/" + fileName)) {
            return jsonMapper.readTree(inputStream);
        } catch (Exception e) {
            log.error("Exception: " + e);
        }

        return null;
    }

    /**
     * Performs a shallow merge in which the config's fields win and only top-level fields it lacks
     * come from the defaults; nested objects are not merged. E.g. {cartridgeType: X} over
     * {cartridgeType: D, distance: 5} gives {cartridgeType: X, distance: 5}. If either node is not
     * an object, the config node is returned unchanged.
     */
    private static JsonNode mergeJsonNodes(JsonNode configNode, JsonNode defaultsNode) {
        if (!configNode.isObject() || !defaultsNode.isObject()) {
            return configNode;
        } else {
            ObjectNode mergedNode = (ObjectNode) configNode.deepCopy();
            defaultsNode.fieldNames().forEachRemaining((fieldName) -> {
                if (!mergedNode.has(fieldName)) {
                    JsonNode valueNode = defaultsNode.get(fieldName);
                    mergedNode.set(fieldName, valueNode);
                }
            });
            return mergedNode;
        }
    }

    private JsonNode loadJsonFile(String path) {
        try {
            JsonNode defaultsNode = getDefaultJson();
            JsonNode configFileNode = getJsonNode(path);
            assert configFileNode != null;
            return mergeJsonNodes(configFileNode, defaultsNode);
        } catch (Exception e) {
            log.error("Unable to load json file: " + path, e);
            return null;
        }
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards, so the
     * files are read once.
     */
    public static CartridgeConfigurationService getInstance() {
        if (instance == null) {
            instance = new CartridgeConfigurationService();
        }
        return instance;
    }

    /**
     * Returns the first configuration in loading order that matches all three values, or an empty
     * Optional when none does.
     */
    public Optional<CartridgeConfigurationDto> getCartridgeConfiguration(String cartridgeType, String version, String configVersion) {
        return cartridgeConfigurations.stream()
                .filter(config -> config.cartridgeType.equals(cartridgeType))
                .filter((config) -> config.cartridgeVersion.equals(version))
                .filter((config) -> config.configVersion.equals(configVersion))
                .findFirst();
    }

    /**
     * Ignores configVersion, so when one type and version has several config versions, whichever
     * was loaded first is returned.
     */
    public Optional<CartridgeConfigurationDto> getCartridgeConfiguration(String cartridgeType, String version) {
        return cartridgeConfigurations.stream()
                .filter(config -> config.cartridgeType.equals(cartridgeType))
                .filter((config) -> config.cartridgeVersion.equals(version))
                .findFirst();
    }
}

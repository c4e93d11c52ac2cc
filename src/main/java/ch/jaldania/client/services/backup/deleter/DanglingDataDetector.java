/*
 * Finds garbage at one friend by marking over the decrypted entities in LocalItemCache. Every
 * BackupConfiguration that is kept is a root. Each execution of such a configuration is marked,
 * and its folder tree is followed down to the files, whose datablock hashes are collected. Every
 * entity id and datablock hash left unmarked is returned as DanglingData. The friend itself is
 * never queried, so the result covers only what the cache holds.
 */
package ch.jaldania.client.services.backup.deleter;

import ch.jaldania.client.services.db.LocalItemCache;
import ch.jaldania.client.services.entities.backup.AbstractBackupEntity;
import ch.jaldania.client.services.entities.backup.BackupConfiguration;
import ch.jaldania.client.services.entities.backup.BackupExecution;
import ch.jaldania.client.services.entities.backup.File;
import ch.jaldania.client.services.entities.backup.Folder;
import ch.jaldania.common.models.user.UserInfo;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Finds, from the local cache, what this user has at a friend that no remaining backup uses.
 */
public class DanglingDataDetector {

    private final LocalItemCache localItemCache;

    public DanglingDataDetector(LocalItemCache localItemCache) {
        this.localItemCache = localItemCache;
    }

    /**
     * Everything at the friend that no backup configuration in the cache uses.
     */
    public DanglingData calculate(UserInfo friend) {
        // A null id equals no configuration id, so every configuration in the cache stays.
        return calculate(friend, (UUID) null);
    }

    /**
     * What becomes unused at the friend once the given backup configuration is gone; the cache
     * still holds it.
     */
    public DanglingData calculate(UserInfo friend, BackupConfiguration removedBackupConfiguration) {
        return calculate(friend, removedBackupConfiguration.getId());
    }

    private DanglingData calculate(UserInfo friend, UUID removedBackupConfigurationId) {
        // Collectors.toMap throws IllegalStateException if two cached entities share an id.
        Map<UUID, AbstractBackupEntity> entities = localItemCache.getAllDecrypted(friend).stream()
                .collect(Collectors.toMap(AbstractBackupEntity::getId, Function.identity()));
        Set<UUID> remainingConfigurations = entities.values().stream()
                .filter(entity -> entity instanceof BackupConfiguration && !entity.getId().equals(removedBackupConfigurationId))
                .map(AbstractBackupEntity::getId)
                .collect(Collectors.toSet());
        // Kept configurations count as used themselves. The removed one is not in this set, so it
        // is reported as dangling together with whatever only its executions reach.
        Set<UUID> usedIds = new HashSet<>(remainingConfigurations);
        // Hashes are byte arrays, whose equals compares identity. Wrapping them in ByteBuffer
        // makes set lookups compare their contents.
        Set<ByteBuffer> usedHashes = new HashSet<>();
        for (AbstractBackupEntity entity : entities.values()) {
            // Executions of the removed configuration, or of a configuration missing from the
            // cache, are not marked. Their items stay unmarked unless a kept execution reaches
            // them, as happens with items that a later backup reused unchanged.
            if (entity instanceof BackupExecution execution && remainingConfigurations.contains(execution.getBackupConfigurationId())) {
                usedIds.add(execution.getId());
                markUsed(execution.getRootFolderId(), entities, usedIds, usedHashes);
            }
        }
        return new DanglingData(
                entities.keySet().stream().filter(id -> !usedIds.contains(id)).toList(),
                localItemCache.getDatablockHashes(friend).stream().filter(hash -> !usedHashes.contains(ByteBuffer.wrap(hash))).toList());
    }

    private static void markUsed(UUID id, Map<UUID, AbstractBackupEntity> entities, Set<UUID> usedIds, Set<ByteBuffer> usedHashes) {
        // add returns false for an id that is already marked. Items shared by several executions
        // are therefore walked only once, and a cycle of ids cannot recurse forever.
        if (usedIds.add(id)) {
            // An id missing from the cache gives null here. Like symlinks and any other entity
            // kind, it is only marked and not followed.
            switch (entities.get(id)) {
                case Folder folder -> folder.getChildren().forEach(child -> markUsed(child, entities, usedIds, usedHashes));
                case File file -> file.getDatablockHashes().forEach(hash -> usedHashes.add(ByteBuffer.wrap(hash)));
                case null, default -> {
                }
            }
        }
    }
}

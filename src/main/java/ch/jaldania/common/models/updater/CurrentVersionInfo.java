package ch.jaldania.common.models.updater;

import org.jetbrains.annotations.Nullable;

/**
 * The update manifest: the newest version and where to download its updater and the updater's signatures.
 *
 * @param manifestSignature URL of the signature of this manifest; null or blank if there is none
 */
public record CurrentVersionInfo(String version,
                                 OsDownloadLinks updater,
                                 OsDownloadLinks updaterSignatures,
                                 @Nullable String manifestSignature) {
}

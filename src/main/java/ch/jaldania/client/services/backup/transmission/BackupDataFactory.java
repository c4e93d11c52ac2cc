/*
 * Turns backup data into encrypted form: an entity's bytes become one encrypted Metadata record,
 * while a data stream is encrypted and cut into hashed Datablock chunks of a fixed size. The chunk
 * stream is driven by two callbacks over one shared PushbackInputStream, hasNext peeking a byte
 * and getNext reading a block, so each block is read only when the stream pulls it. The encryption
 * strategy and IV are returned with the blocks.
 */
package ch.jaldania.client.services.backup.transmission;

import ch.jaldania.client.services.db.MetadataMapper;
import ch.jaldania.client.services.encryption.EncryptionService;
import ch.jaldania.client.services.encryption.strategy.EncryptionStrategy;
import ch.jaldania.client.services.entities.backup.AbstractBackupEntity;
import ch.jaldania.client.services.helpers.IoSupplier;
import ch.jaldania.common.clients.db.entities.Datablock;
import ch.jaldania.common.clients.db.entities.Metadata;

import jakarta.enterprise.context.Dependent;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.h2.util.IOUtils;

@Dependent
public class BackupDataFactory {

	private final MetadataMapper metadataMapper = new MetadataMapper();

	public Metadata createMetadata(AbstractBackupEntity entity, EncryptionService encryptionService) {
		// The whole entity payload is encrypted in one call, not split into blocks like the
		// streamed path below.
		EncryptionService.EncryptedData encryptedData = encryptionService.encrypt(entity.getData());
		return metadataMapper.fromEncryptedBytes(entity.getId(), encryptedData);
	}

	public CreatedDatablocks createDatablock(IoSupplier<InputStream> data, EncryptionService encryptionService, int blockSize) throws IOException {
		EncryptionService.EncryptedDataStream encryptedData = encryptionService.encrypt(data);
		// Wrapped in a PushbackInputStream so hasNext can read one byte ahead and hand it back
		// before getNext reads the block.
		PushbackInputStream encryptedDataStream = new PushbackInputStream(encryptedData.encryptedData());
		// Lazy and single-use: nothing is read until the datablock stream is consumed. Closing the
		// datablock stream closes the encrypted data, also when it was not read to its end.
		return new CreatedDatablocks(encryptedData.encryptionStrategy(), encryptedData.iv(), createStream(() -> hasNext(encryptedDataStream), () -> getNext(encryptedDataStream, blockSize))
				.onClose(() -> IOUtils.closeSilently(encryptedDataStream)));
	}

	/**
	 * Peeks one byte to detect the end without losing data, then pushes it back. The stream is
	 * closed once it is exhausted; a consumer that may stop early closes the datablock stream.
	 */
	private boolean hasNext(PushbackInputStream encryptedDataStream) {
		try {
			int read = encryptedDataStream.read();
			if (read < 0) {
				encryptedDataStream.close();
				return false;
			} else {
				encryptedDataStream.unread(read);
				return true;
			}
		} catch (IOException ioException) {
			IOUtils.closeSilently(encryptedDataStream);
			throw new FailedToReadEncryptedDataStream(ioException);
		}
	}

	private Datablock getNext(InputStream encryptedDataStream, int blockSize) {
		try {
			// readNBytes waits for blockSize bytes or the end of data, so only the last block can
			// be shorter: 10 encrypted bytes with blockSize 4 give blocks of 4, 4 and 2 bytes.
			// Because hasNext has just found a byte, a positive blockSize never yields an empty
			// block.
			byte[] block = encryptedDataStream.readNBytes(blockSize);
			return new Datablock(Datablock.calculateHash(block), block);
		} catch (IOException ioException) {
			IOUtils.closeSilently(encryptedDataStream);
			throw new FailedToReadEncryptedDataStream(ioException);
		}
	}

	private static Stream<Datablock> createStream(BooleanSupplier hasNextFunction, Supplier<Datablock> getNextFunction) {
		// Sequential, ORDERED and NONNULL, so blocks follow the order of the encrypted data. The
		// size is unknown because the block count is only known when the data ends.
		return StreamSupport.stream(Spliterators.spliteratorUnknownSize(new Iterator<>() {
			@Override
			public boolean hasNext() {
				return hasNextFunction.getAsBoolean();
			}

			@Override
			public Datablock next() {
				return getNextFunction.get();
			}
		}, Spliterator.ORDERED | Spliterator.NONNULL), false);
	}

	public record CreatedDatablocks(EncryptionStrategy encryptionStrategy, byte[] initializationVector, Stream<Datablock> datablockStream) {
	}

	/**
	 * Unchecked so it can leave the BooleanSupplier and Supplier callbacks, which cannot throw
	 * IOException; the stream is closed before it is thrown.
	 */
	private static class FailedToReadEncryptedDataStream extends RuntimeException {
		public FailedToReadEncryptedDataStream(Throwable cause) {
			super(cause);
		}
	}
}

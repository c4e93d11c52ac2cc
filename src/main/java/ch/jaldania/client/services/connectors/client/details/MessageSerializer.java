/*
 * Turns outgoing messages into signed, recipient-addressed byte arrays and turns received bytes
 * back into messages with their sender and a signature verdict. A pool of Kryo instances, each
 * built with the same fixed class-to-id table plus any test registrations, does all encoding and
 * decoding. To send, the message is encoded, the receiver id is appended, that buffer is signed,
 * and the buffer and signature are encoded again as one object. To receive, the outer object is
 * decoded, the signature is checked, and the inner message is decoded according to whether the
 * trailing id names the logged-in user.
 */
package ch.jaldania.client.services.connectors.client.details;

import ch.jaldania.architecture.ActualValueIsThreadSafe;
import ch.jaldania.client.services.encryption.SigningService;
import ch.jaldania.client.services.messages.AbstractMessage;
import ch.jaldania.client.services.messages.AddCipheringDataAndPublicKeyMessage;
import ch.jaldania.client.services.messages.AddCipheringDataAndPublicKeyResponseMessage;
import ch.jaldania.client.services.messages.AddDataMessage;
import ch.jaldania.client.services.messages.AddDataResponseMessage;
import ch.jaldania.client.services.messages.AddMetadataAndDataMessage;
import ch.jaldania.client.services.messages.AddMetadataAndDataResponseMessage;
import ch.jaldania.client.services.messages.AddMultipleMetadataMessage;
import ch.jaldania.client.services.messages.AddMultipleMetadataResponseMessage;
import ch.jaldania.client.services.messages.DeleteMetadataAndDataMessage;
import ch.jaldania.client.services.messages.DeleteMetadataAndDataResponseMessage;
import ch.jaldania.client.services.messages.GetAllMetadataMessage;
import ch.jaldania.client.services.messages.GetAllMetadataResponseMessage;
import ch.jaldania.client.services.messages.GetCipheringDataMessage;
import ch.jaldania.client.services.messages.GetCipheringDataResponseMessage;
import ch.jaldania.client.services.messages.GetDataMessage;
import ch.jaldania.client.services.messages.GetDataResponseMessage;
import ch.jaldania.client.services.messages.GetUsedBytesMessage;
import ch.jaldania.client.services.messages.GetUsedBytesResponseMessage;
import ch.jaldania.client.services.messages.ListDataMessage;
import ch.jaldania.client.services.messages.ListDataResponseMessage;
import ch.jaldania.client.services.messages.StoreResponse;
import ch.jaldania.client.services.messages.TestMessage;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.client.services.state.login.LoggedInUser;
import ch.jaldania.common.clients.db.entities.Datablock;
import ch.jaldania.common.clients.db.entities.EncryptedCipheringData;
import ch.jaldania.common.clients.db.entities.Metadata;
import ch.jaldania.common.models.user.User;
import ch.jaldania.common.models.user.UserInfo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.ByteBufferOutput;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.Pool;

import jakarta.enterprise.context.Dependent;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.VisibleForTesting;

public class MessageSerializer {

  /**
   * Extra class-to-id pairs that every Kryo created after the next pool clear registers on top of
   * the fixed table.
   */
  @ActualValueIsThreadSafe private final Map<Class<? extends AbstractMessage>, Integer> additionallyRegisteredMessageClasses = new ConcurrentHashMap<>();
  /**
   * Kryo instances are not thread-safe, so each call takes its own instance from this thread-safe
   * pool (no soft references) and returns it when done.
   */
  @ActualValueIsThreadSafe private final Pool<Kryo> kryoPool = new Pool<Kryo>(true, false) {

    @Override
    protected Kryo create () {
      var kryo = new Kryo();

      registerAllMessageClasses(kryo);

      // custom (test)classes can be registered with ids after everything else:
      MessageSerializer.this.additionallyRegisteredMessageClasses.forEach(kryo::register);

      return kryo;
    }

  };

  /**
   * Width of the receiver id appended after the encoded message: a big-endian long, so 8 bytes.
   */
  private static final int RECIPIENT_ID_BYTES = Long.BYTES;

  private final SigningService signingService;
  private final LoggedInUser loggedInUser;


  public MessageSerializer (SigningService signingService, LoggedInUser loggedInUser) {
    this.signingService = signingService;
    this.loggedInUser = loggedInUser;
  }


  private void registerAllMessageClasses (Kryo kryo) {
    // With registration required, Kryo writes the numeric id instead of the class name and fails
    // on any unregistered class. Both peers must use identical ids, so changing or reusing a
    // number here breaks exchange with peers that still use the old table.
    kryo.setRegistrationRequired(true);

    kryo.register(MessageAndSender.class, 11);
    kryo.register(byte[].class, 12);
    kryo.register(ArrayList.class, 17);
    kryo.register(HashMap.class, 18);
    kryo.register(UUID.class, new UUIDSerializer(), 19);
    kryo.register(Optional.class, 20);
    kryo.register(ZonedDateTime.class, 21);
    kryo.register(SignedMessage.class, 22);

    kryo.register(UserInfo.class, 31);
    kryo.register(User.class, 32);
    kryo.register(Metadata.class, 33);
    kryo.register(Datablock.class, 34);
    kryo.register(EncryptedCipheringData.class, 35);
    kryo.register(SigningService.Signature.class, 36);

    kryo.register(StoreResponse.Success.class, 50);
    kryo.register(StoreResponse.UnknownFailure.class, 51);
    kryo.register(StoreResponse.StorageLimitReached.class, 52);
    kryo.register(AddDataResponseMessage.class, 54);
    kryo.register(AddMetadataAndDataResponseMessage.class, 55);
    kryo.register(DeleteMetadataAndDataResponseMessage.class, 57);

    kryo.register(AddDataMessage.class, 64);
    kryo.register(AddMetadataAndDataMessage.class, 65);
    kryo.register(DeleteMetadataAndDataMessage.class, 67);
    kryo.register(GetDataMessage.class, 68);
    kryo.register(GetDataResponseMessage.class, 69);
    kryo.register(GetAllMetadataMessage.class, 70);
    kryo.register(GetAllMetadataResponseMessage.class, 71);
    kryo.register(ListDataMessage.class, 72);
    kryo.register(ListDataResponseMessage.class, 73);
    kryo.register(GetCipheringDataMessage.class, 76);
    kryo.register(GetCipheringDataResponseMessage.class, 77);
    kryo.register(AddMultipleMetadataResponseMessage.class, 78);
    kryo.register(AddMultipleMetadataMessage.class, 79);
    kryo.register(AddCipheringDataAndPublicKeyMessage.class, 80);
    kryo.register(AddCipheringDataAndPublicKeyResponseMessage.class, 81);
    kryo.register(GetUsedBytesMessage.class, 82);
    kryo.register(GetUsedBytesResponseMessage.class, 83);

    kryo.register(TestMessage.class, 121);
  }

  /** clears the pool so that newly created kryo objects include the additional registration */
  @VisibleForTesting void registerMessageClass (Class<? extends AbstractMessage> clazz, int id) {
    // Pooled instances were built with the old registrations; clearing the free ones forces the
    // next obtain to create a Kryo that reads this map.
    this.additionallyRegisteredMessageClasses.put(clazz, id);

    kryoPool.clear();
  }


  public byte[] serialize (AbstractMessage message, UserInfo receiver) {
    byte[] serializedMessage = serializeWithKryo(message);
    // Example: a 100-byte encoded message gives a 108-byte buffer with the message in bytes 0–99
    // and the receiver id in bytes 100–107, so the signature covers the addressee too.
    byte[] addressedMessage = ByteBuffer.allocate(serializedMessage.length + RECIPIENT_ID_BYTES).put(serializedMessage).putLong(receiver.id()).array();

    SigningService.Signature signature = this.signingService.sign(addressedMessage);

    // Only the addressed buffer is signed; the wrapper holding buffer and signature is encoded
    // without a signature of its own.
    return this.serializeWithKryo(new SignedMessage(addressedMessage, signature));
  }

  private byte[] serializeWithKryo (Object object) {
    var stream = new ByteArrayOutputStream();

    Kryo kryo = kryoPool.obtain();
    // Closing the output flushes its buffer into the stream, so toByteArray runs only after the
    // try block.
    try (var output = new ByteBufferOutput(stream)) {
      kryo.writeClassAndObject(output, object);
    } finally {
      // Freed in finally so a failed write still returns the instance to the pool.
      kryoPool.free(kryo);
    }

    return stream.toByteArray();
  }


  public ReceivedMessageAndSender<?> deserialize (byte[] bytes) {
    Object messageAndSignature = this.deserializeBytes(bytes, bytes.length);
    // An unsigned MessageAndSender is accepted as-is but reported with hadValidSignature false.
    // Any object other than these two types fails the cast below with a ClassCastException.
    if (messageAndSignature instanceof MessageAndSender<?> message) return new ReceivedMessageAndSender<>(message.message(), message.sender(), false);
    SignedMessage typedMessageAndSignature = (SignedMessage)messageAndSignature;

    // A bad signature does not stop decoding; the result only carries the verdict, so callers must
    // check hadValidSignature.
    boolean validSignature = this.signingService.verifySignature(typedMessageAndSignature.message(), typedMessageAndSignature.signature());
    byte[] addressedMessage = typedMessageAndSignature.message();

    int messageWithoutIdLength = addressedMessage.length - RECIPIENT_ID_BYTES;
    // Buffers shorter than 8 bytes get the null user's id and so take the other branch below.
    long recipient = messageWithoutIdLength < 0 ? UserInfo.NULL_OBJECT.id() : ByteBuffer.wrap(addressedMessage, messageWithoutIdLength, RECIPIENT_ID_BYTES).getLong();
    // When the trailing id matches, only the bytes before it are decoded. Otherwise the whole
    // buffer is decoded as if it had no id.
    AbstractMessage message = (recipient == this.loggedInUser.getId()) ? (AbstractMessage)this.deserializeBytes(addressedMessage, messageWithoutIdLength) : this.deserializeMessageWithoutRecipient(addressedMessage, recipient, typedMessageAndSignature.signature().friend());

    return new ReceivedMessageAndSender<>(message, typedMessageAndSignature.signature().friend(), validSignature);
  }

  private AbstractMessage deserializeMessageWithoutRecipient (byte[] bytes, long recipient, UserInfo sender) {
    var input = new Input(bytes);
    Object message = this.readClassAndObject(input);

    // If Kryo stops before the end, trailing bytes such as a foreign receiver id remain, and the
    // message is rejected as addressed to someone else.
    if (input.position() != bytes.length) throw new IllegalArgumentException("Got a message (claimed to be from " + sender + ") which is addressed to " + recipient + " instead of the logged in user " + this.loggedInUser.getId());

    return (AbstractMessage)message;
  }

  private Object deserializeBytes(byte[] bytes, int length) {
    return readClassAndObject(new Input(bytes, 0, length));
  }

  private Object readClassAndObject(Input input) {
    Kryo kryo = kryoPool.obtain();
    try {
      return kryo.readClassAndObject(input);
    } catch (RuntimeException e) {
      // Wraps any Kryo failure with the size of the input so the log shows how many bytes were
      // being read.
      throw new RuntimeException("Failed to deserialize " + input.limit() + " bytes", e);
    } finally {
      kryoPool.free(kryo);
    }
  }


  @Override public String toString () {
    return "MessageSerializer{}";
  }


  /**
   * Stores a UUID as two raw longs, 16 bytes in all. read works because Java evaluates constructor
   * arguments left to right, matching the write order.
   */
  private static class UUIDSerializer extends Serializer<UUID> {

    @Override public void write (Kryo kryo, Output output, UUID object) {
      output.writeLong(object.getMostSignificantBits());
      output.writeLong(object.getLeastSignificantBits());
    }

    @Override public UUID read (Kryo kryo, Input input, Class<? extends UUID> type) {
      return new UUID(input.readLong(), input.readLong());
    }

  }


  /**
   * hadValidSignature is false both for unsigned MessageAndSender input and for a signed message
   * whose signature did not verify.
   */
  public record ReceivedMessageAndSender<M extends AbstractMessage>(@ActualValueIsThreadSafe M message, UserInfo sender, boolean hadValidSignature) {}


  /**
   * Declares the two services a serializer needs so they can be supplied before build pulls them
   * out of requiredTypes.
   */
  @Dependent public static class Factory implements LoggedInObjectFactory<MessageSerializer> {

    @Override public Set<Class<?>> getPreRequiredTypes () {
      return Set.of(SigningService.class, LoggedInUser.class);
    }

    @Override public MessageSerializer build (PreRequiredTypes requiredTypes) {
      return new MessageSerializer(requiredTypes.getRequiredType(SigningService.class), requiredTypes.getRequiredType(LoggedInUser.class));
    }

  }


}

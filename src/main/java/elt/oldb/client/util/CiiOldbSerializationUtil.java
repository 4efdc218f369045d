/*
 * Converts OLDB data points and pub/sub messages to and from little-endian byte arrays. A data
 * point has a 23-byte header: a timestamp in nanoseconds, then one byte each for the quality,
 * storage location and value type ordinals, then three ints for extra data length, value data size
 * and a zeroed history offset. Extra data bytes and value bytes follow the header. The message
 * form puts a message-type byte first and stops after the timestamp for DEL and CONFIG.
 * serializeValue/writeArray and deserializeValue/readArray hold the per-type value codecs; the
 * only shared state is the charset and innerTypeMap, which is filled once in the static
 * initializer.
 */
package elt.oldb.client.util;

import elt.common.AttributeType;
import elt.oldb.client.CiiOldbDpQuality;
import elt.oldb.client.redis.CiiOldbDataLocation;
import elt.oldb.client.redis.CiiOldbPubSubMessagePack;
import elt.oldb.client.redis.CiiOldbRedisValuePack;
import elt.oldb.client.redis.pubsub.CiiOldbRedisMessage;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CiiOldbSerializationUtil
{
  /**
   * Each char encodes to exactly one byte, because Charset.encode replaces unmappable chars with a
   * single replacement byte; this is why writeArray can size strings with String.length().
   */
  private final static Charset stringCodingCharset = StandardCharsets.ISO_8859_1;
  /**
   * Maps each vector and matrix type to its element type, and serializeValue and deserializeValue
   * use it to pick the element codec. Vectors and matrices are encoded the same way, as a flat
   * list with no dimensions.
   */
  public final static Map<AttributeType, AttributeType> innerTypeMap = new HashMap<AttributeType, AttributeType>();

  static
  {
    {
      innerTypeMap.put(AttributeType.VECTOR_INT16, AttributeType.INT16);
      innerTypeMap.put(AttributeType.VECTOR_INT32, AttributeType.INT32);
      innerTypeMap.put(AttributeType.VECTOR_INT64, AttributeType.INT64);
      innerTypeMap.put(AttributeType.VECTOR_SINGLE, AttributeType.SINGLE);
      innerTypeMap.put(AttributeType.VECTOR_DOUBLE, AttributeType.DOUBLE);
      innerTypeMap.put(AttributeType.VECTOR_STRING, AttributeType.STRING);

      innerTypeMap.put(AttributeType.MATRIX2D_INT16, AttributeType.INT16);
      innerTypeMap.put(AttributeType.MATRIX2D_INT32, AttributeType.INT32);
      innerTypeMap.put(AttributeType.MATRIX2D_INT64, AttributeType.INT64);
      innerTypeMap.put(AttributeType.MATRIX2D_DOUBLE, AttributeType.DOUBLE);
      innerTypeMap.put(AttributeType.MATRIX2D_SINGLE, AttributeType.SINGLE);
      innerTypeMap.put(AttributeType.MATRIX2D_INT64, AttributeType.INT64);
    }
  }

  /** Serialize a data point as <Timestamp, Quality, Storage location, Value>.
   * */
  public static byte[] serializeDP(Instant timestamp, CiiOldbDpQuality quality, CiiOldbDataLocation storageLocation,
    AttributeType valueType, ByteBuffer extraData, Object value) throws IOException
  {
    // The value is encoded first, so the byte[] overload can size the buffer from the real encoded
    // length.
    byte[] valueBuffer = serializeValue(valueType, storageLocation, value);
    return serializeDP(timestamp, quality, storageLocation, valueType, extraData, valueBuffer);
  }

  /** Serialize a data point as <Timestamp, Quality, Storage location, Value>.
   * Note that the value is already serialized and stored in a byte array.
   * */
  public static byte[] serializeDP(Instant timestamp, CiiOldbDpQuality quality, CiiOldbDataLocation storageLocation,
    AttributeType valueType, ByteBuffer extraData, byte[] rawData) throws IOException
  {
    // The recorded value size defaults to the actual encoded length.
    return serializeDP(timestamp, quality, storageLocation, valueType, extraData, rawData, rawData.length);
  }

  /** Serialize a data point as <Timestamp, Quality, Storage location, Value>.
   * Note that the value is already serialized and stored in a byte array; valueDataSize is written as the value data size.
   * */
  public static byte[] serializeDP(Instant timestamp, CiiOldbDpQuality quality, CiiOldbDataLocation storageLocation,
    AttributeType valueType, ByteBuffer extraData, byte[] rawData, int valueDataSize) throws IOException
  {
    // Header size: 8 bytes of timestamp, three one-byte ordinals and three 4-byte ints, 23 bytes
    // in total.
    int flagsLength = 8 + 1 + 1 + 1 + 4 + 4 + 4;
    int extraDataLength = 0;

    if (extraData != null)
    {
      // An extraData with nothing remaining is taken as just written or just read, and flip
      // rewinds it. For example, a 10-byte buffer with position 10 becomes position 0 and limit
      // 10, so its 10 bytes are copied. Because put() below drains the buffer to its limit,
      // passing the same buffer again also works.
      if (extraData.remaining() == 0)
      {
        extraData.flip();
      }
      // The header, extra data and value are sized exactly, so result.array() below has no
      // trailing slack.
      extraDataLength = extraData.remaining();
    }

    // Construct the buffer for the data point:
    // <epoch, quality, storage location, value type, extra data length, value data size, history data offset, extra data, value>
    ByteBuffer result = ByteBuffer.allocate(flagsLength + extraDataLength + rawData.length);
    // The allocation uses rawData.length, while the header records valueDataSize; the two can
    // differ when a caller passes a separate size.
    result.order(ByteOrder.LITTLE_ENDIAN);
    // Always use little endian byte order

    result.putLong(timestamp.toEpochMilli() * 1000 * 1000);
    result.put(quality.getOrdinal()); // Quality
    result.put(storageLocation.getOrdinal()); // Storage location
    // The Java enum ordinal is the wire code, read back by toValueType, so reordering
    // AttributeType constants changes the meaning of stored bytes.
    result.put((byte) valueType.ordinal()); // Value type
    result.putInt(extraDataLength);
    result.putInt(valueDataSize); // The value data size
    // The history offset is reserved and written as zero; both deserializers read past it without
    // using it.
    result.putInt(0); // room for history data offset
    if (extraDataLength != 0)
    {
      // This put advances the caller's extraData position to its limit.
      result.put(extraData);
    }
    if (rawData.length > 0)
    {
      result.put(rawData);
    }

    return result.array();

  }

  /**
   * Parses the layout written by serializeDP, reading the fields in the same order.
   */
  public static CiiOldbRedisValuePack deserializeDP(byte[] data, URI location) throws IOException
  {
    // Managing the value part of the data point
    ByteBuffer rawBuffer = ByteBuffer.wrap(data);
    rawBuffer.order(ByteOrder.LITTLE_ENDIAN);
    // Integer division turns nanoseconds back into milliseconds, truncating toward zero.
    Instant timestamp = Instant.ofEpochMilli(rawBuffer.getLong() / 1000 / 1000);

    // We need to know the storage location to know how to treat data
    byte qualityOrdinal = rawBuffer.get();
    CiiOldbDpQuality quality = CiiOldbDpQuality.getQuality(qualityOrdinal);
    byte storageLocationOrdinal = rawBuffer.get();
    CiiOldbDataLocation storageLocation = CiiOldbDataLocation.getLocation(storageLocationOrdinal);

    AttributeType valueType = toValueType(rawBuffer.get());
    int extraDataLength = rawBuffer.getInt();
    // The recorded size is used only by the array and empty-string paths of deserializeValue;
    // scalar types read a fixed width.
    int valueLength = rawBuffer.getInt();
    // skip the history data offset
    rawBuffer.getInt();

    // Callers get an empty buffer rather than null when there is no extra data.
    ByteBuffer extraData = ByteBuffer.allocate(0);

    if (extraDataLength != 0)
    {
      // This rejects a negative or oversized length with an IOException before it is used to
      // allocate the array.
      checkExtraDataLength(extraDataLength, rawBuffer);
      byte[] extraDataBytes = new byte[extraDataLength];
      rawBuffer.get(extraDataBytes);
      extraData = ByteBuffer.wrap(extraDataBytes);
    }
    Object value = null;
    // For these two locations, serializeValue wrote plain ISO-8859-1 text, so every remaining byte
    // is decoded as a string whatever the value type says.
    switch (storageLocation)
    {
    case HDFS:
    case MEMORY_ONLY_REDIS:
      // When a string is stored in memory it is serialized in ISO 8859 encoding
      value = stringCodingCharset.decode(rawBuffer).toString();
      break;
    default:
      // Decoding starts at the current position, which is just after the header and extra data.
      value = deserializeValue(valueType, rawBuffer, valueLength);
      break;
    }
    return new CiiOldbRedisValuePack(timestamp, quality, storageLocation, valueType, extraData, valueLength, value, location, null);
  }

  public static byte[] serializeMessage(CiiOldbRedisMessage messageType, Instant timestamp, Object value,
    CiiOldbDpQuality quality, AttributeType valueType, ByteBuffer extraData, CiiOldbDataLocation storageLocation) throws IOException
  {
    // A -1 size makes the other overload record the serialized value's real length.
    return serializeMessage(messageType, timestamp, -1, value, quality, valueType, extraData, storageLocation);
  }

  /** Serialize message. A valueDataSize of -1 means that the size of the serialized value is used. */
  public static byte[] serializeMessage(CiiOldbRedisMessage messageType, Instant timestamp, int valueDataSize, Object value,
    CiiOldbDpQuality quality, AttributeType valueType, ByteBuffer extraData, CiiOldbDataLocation storageLocation) throws IOException
  {
    // Message type byte plus timestamp; for DEL and CONFIG this is the whole message.
    int flagsLength = 8 + 1;
    int extraDataLength = 0; // Extra data buffer length
    int valueBufferLength = 0; // Value and extra data length
    byte[] valueBuffer = null;

    // delete and config messages do not need a buffer:
    if (messageType != CiiOldbRedisMessage.DEL && messageType != CiiOldbRedisMessage.CONFIG)
    {
      // Adds the same 15 bytes that follow the timestamp in the data point header.
      flagsLength += 1 + 1 + 1 + 4 + 4 + 4;
      if (extraData != null)
      {
        if (extraData.remaining() == 0)
        {
          extraData.flip();
        }
        extraDataLength = extraData.remaining();
      }
      // Value, quality, location, type and extraData are touched only in this branch, so for DEL
      // and CONFIG they are never read.
      valueBuffer = serializeValue(valueType, storageLocation, value);
      // For example, a DOUBLE with -1 records 8, while an explicit 100 is written as is, even
      // though only 8 value bytes follow.
      valueDataSize = (valueDataSize == -1) ? valueBuffer.length : valueDataSize;
      valueBufferLength = valueBuffer.length + extraDataLength;
    }

    ByteBuffer result = ByteBuffer.allocate(flagsLength + valueBufferLength);
    result.order(ByteOrder.LITTLE_ENDIAN);

    // The message type comes first so a reader can tell whether any more fields follow.
    result.put(messageType.getOrdinal());
    result.putLong(timestamp.toEpochMilli() * 1000 * 1000);

    // delete and config messages do not need a buffer:
    if (messageType != CiiOldbRedisMessage.DEL && messageType != CiiOldbRedisMessage.CONFIG)
    {
      result.put(quality.getOrdinal()); // Quality;
      result.put(storageLocation.getOrdinal()); // Storage location

      result.put((byte) valueType.ordinal()); // Value type
      result.putInt(extraDataLength); // Extra data length
      result.putInt(valueDataSize);
      result.putInt(0); // room for history data offset

      if (extraDataLength != 0)
      {
        result.put(extraData);
      }

      if (valueBuffer.length != 0)
      {
        result.put(valueBuffer);
      }
    }
    return result.array();
  }

  /**
   * Mirrors serializeMessage: the message type decides whether the data point fields are present.
   */
  public static CiiOldbPubSubMessagePack deserializeMessage(byte[] data, URI location) throws IOException
  {
    // Managing the value part of the data point
    ByteBuffer rawBuffer = ByteBuffer.wrap(data);
    rawBuffer.order(ByteOrder.LITTLE_ENDIAN);
    CiiOldbRedisMessage messageType = CiiOldbRedisMessage.getMessage(rawBuffer.get());
    Instant timestamp = Instant.ofEpochMilli(rawBuffer.getLong() / 1000 / 1000);
    CiiOldbDpQuality quality;
    CiiOldbDataLocation storageLocation;
    AttributeType valueType;
    int extraDataLength;
    int valueLength;

    ByteBuffer extraData = ByteBuffer.allocate(0);
    Object value;
    if (messageType == CiiOldbRedisMessage.DEL || messageType == CiiOldbRedisMessage.CONFIG)
    {
      // DEL and CONFIG yield a pack holding only the timestamp and location, with null fields and
      // size 0.
      return new CiiOldbPubSubMessagePack(messageType, new CiiOldbRedisValuePack(timestamp, null, null, null, null, 0, null, location, null));
    }
    else
    {
      quality = CiiOldbDpQuality.getQuality(rawBuffer.get());
      storageLocation = CiiOldbDataLocation.getLocation(rawBuffer.get());
      valueType = toValueType(rawBuffer.get());
      extraDataLength = rawBuffer.getInt();
      valueLength = rawBuffer.getInt();
      // skip the history data offset
      rawBuffer.getInt();
      // As in deserializeDP, the length is checked against the remaining bytes before allocating.
      if (extraDataLength != 0)
      {
        checkExtraDataLength(extraDataLength, rawBuffer);
        byte[] extraDataBytes = new byte[extraDataLength];
        rawBuffer.get(extraDataBytes);
        extraData = ByteBuffer.wrap(extraDataBytes);
      }

      value = null;
      // These locations carry raw ISO-8859-1 text; every other location uses the typed decoder.
      switch (storageLocation)
      {
      case HDFS:
      case MEMORY_ONLY_REDIS:
        // When a string is stored in memory it is serialized in ISO 8859 encoding
        value = stringCodingCharset.decode(rawBuffer).toString();
        break;
      default:
        value = deserializeValue(valueType, rawBuffer, valueLength);
        break;
      }
      return new CiiOldbPubSubMessagePack(messageType, new CiiOldbRedisValuePack(timestamp, quality, storageLocation, valueType,
        extraData, valueLength, value, location, null));

    }
  }

  /**
   * The byte is signed, so for example 0xFF reads as -1 and is rejected. Only ordinals 0 to 127
   * can be encoded.
   */
  private static AttributeType toValueType(byte ordinal) throws IOException
  {
    AttributeType[] types = AttributeType.values();
    if (ordinal < 0 || ordinal >= types.length)
    {
      throw new IOException(String.format("Invalid value type ordinal %d", ordinal));
    }
    return types[ordinal];
  }

  private static void checkExtraDataLength(int extraDataLength, ByteBuffer rawBuffer) throws IOException
  {
    // Extra data must fit in the unread part of the buffer; the value bytes may then be empty.
    if (extraDataLength < 0 || extraDataLength > rawBuffer.remaining())
    {
      throw new IOException(String.format("Invalid extra data length %d", extraDataLength));
    }
  }

  /**
   * Encodes the value on the typed path, since the null location skips the text shortcut, then
   * cuts the result into chunks of sliceSize bytes.
   */
  public static byte[][] serializeAndSliceValue(AttributeType valueType, Object value, int sliceSize) throws IOException
  {
    byte[] serializedValue = serializeValue(valueType, null, value);
    // With 10 bytes and a sliceSize of 4, residual is 2, so there are 3 slices of 4, 4 and 2
    // bytes. With 8 bytes there are 2 full slices, and an empty value gives 0 slices. A sliceSize
    // of 0 throws ArithmeticException here.
    int residual = (serializedValue.length % sliceSize);
    int numberOfSlices = 0;
    if (residual > 0)
    {
      numberOfSlices = Math.floorDiv(serializedValue.length, sliceSize) + 1;
    }
    else
    {
      numberOfSlices = Math.floorDiv(serializedValue.length, sliceSize);
    }
    byte[][] result = new byte[numberOfSlices][];
    byte[] slice;
    int sliceStart = 0;
    int currentChunkSize;
    for (int i = 0; i < numberOfSlices; i++)
    {
      // Only the last slice can be short, and only when there is a residual.
      currentChunkSize = (i < numberOfSlices - 1 || residual == 0) ? sliceSize : residual;
      slice = new byte[currentChunkSize];
      System.arraycopy(serializedValue, sliceStart, slice, 0, currentChunkSize);
      result[i] = slice;
      sliceStart += currentChunkSize;
    }
    return result;
  }

  /**
   * Returns the value bytes without any header.
   */
  public static byte[] serializeValue(AttributeType valueType, CiiOldbDataLocation storageLocation, Object value) throws IOException
  {
    ByteBuffer result = null;
    // This shortcut casts the value to String whatever valueType is, so any other object throws
    // ClassCastException.
    if (storageLocation == CiiOldbDataLocation.MEMORY_ONLY_REDIS || storageLocation == CiiOldbDataLocation.HDFS)
    {
      // When the data point is stored only in memory we directly return ISO 8859 encoded serialization of the string
      return stringCodingCharset.encode((String) value).array();
    }
    else
    {
      // Every case below replaces this buffer or throws.
      result = ByteBuffer.allocate(0);
    }
    switch (valueType)
    {
    case STRING:
      result = stringCodingCharset.encode((String) value);
      break;
    case BINARY:
      // Copies the remaining bytes only, so that a buffer read back by deserializeValue (a slice
      // behind the header) is written without the header.
      result = ByteBuffer.allocate(((ByteBuffer) value).remaining()).put(((ByteBuffer) value).duplicate());
      break;
    case BOOLEAN:
      // True is written as 1 and false as 0; the reader treats any non-zero byte as true.
      result = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN);
      if ((boolean) value)
      {
        result.put((byte) 1);
      }
      else
      {
        result.put((byte) 0);
      }
      break;
    case DOUBLE:
      result = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
      result.putDouble((double) value);
      break;
    case INT16:
    case UINT16:
      result = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
      // Unsigned types reuse the signed Java type of the same width, so the value must be a boxed
      // Short. An Integer throws ClassCastException, and UINT16 65535 travels as the bit pattern
      // of short -1.
      result.putShort(((short) value));
      break;
    case INT32:
    case UINT32:
      result = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
      result.putInt((int) value);
      break;
    case INT64:
    case UINT64:
      result = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
      result.putLong((long) value);
      break;
    case INT8:
    case UINT8:
      // A single byte needs no byte order.
      result = ByteBuffer.allocate(1);
      result.put((byte) value);
      break;
    case SINGLE:
      result = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
      result.putFloat((float) value);
      break;
    case VECTOR_INT16:
    case VECTOR_INT32:
    case VECTOR_INT64:
    case VECTOR_SINGLE:
    case VECTOR_DOUBLE:
    case VECTOR_STRING:
    case MATRIX2D_INT16:
    case MATRIX2D_INT32:
    case MATRIX2D_INT64:
    case MATRIX2D_DOUBLE:
    case MATRIX2D_SINGLE:
      // The element type is looked up in innerTypeMap; a null value encodes as zero bytes.
      result = writeArray(innerTypeMap.get(valueType), value);
      break;
    default:
      throw new IllegalArgumentException(String.format("Serialization of type %s is not supported", valueType));
    }
    // array() ignores position and limit and returns the whole backing array, so the output length
    // equals the buffer's capacity.
    result.flip();
    return result.array();
  }

  @SuppressWarnings("unchecked")
  private static ByteBuffer writeArray(AttributeType innerType, Object value) throws IOException
  {
    int totalSize = 0;
    ByteBuffer result;
    // A null list writes nothing, which readArray reads back as an empty numeric list. A zero-byte
    // string array instead fails in readArray, because the count int is missing.
    if (value == null) {
      return ByteBuffer.allocate(0);
    }
    int stringSize;
    List<Float> singleArray;
    List<Double> doubleArray;
    List<Long> int64Array;
    List<Integer> int32Array;
    List<Short> int16Array;
    List<String> stringArray = null;

    switch (innerType)
    {
    case STRING:
      stringArray = (List<String>) value;
      // The layout is a 4-byte count, then for each string a 4-byte length and its bytes. For
      // example, ["ab", null] takes 4 + (4+2) + (4+0) = 14 bytes.
      totalSize = 4;

      for (String s : stringArray)
      {
        stringSize = 0;
        // A null element is written with length 0 and reads back as "".
        if (s != null)
        {
          stringSize = s.length();
        }
        totalSize += 4 + stringSize; // add 4 bytes for the string length info
      }
      result = ByteBuffer.allocate(totalSize).order(ByteOrder.LITTLE_ENDIAN);
      result.putInt(stringArray.size()); // number of strings in the array
      for (String s : stringArray)
      {
        stringSize = 0;
        if (s != null)
        {
          stringSize = s.length();
        }
        result.putInt(stringSize);
        if (stringSize > 0)
        {
          result.put(stringCodingCharset.encode(s));
        }
      }
      break;
    case INT16:
      int16Array = (List<Short>) value;
      // Numeric arrays carry no count; readArray derives it from the recorded data size.
      result = ByteBuffer.allocate(2 * int16Array.size()).order(ByteOrder.LITTLE_ENDIAN);
      for (short s : int16Array)
      {
        result.putShort(s);
      }
      break;
    case INT32:
      int32Array = (List<Integer>) value;
      result = ByteBuffer.allocate(4 * int32Array.size()).order(ByteOrder.LITTLE_ENDIAN);
      for (int i : int32Array)
      {
        result.putInt(i);
      }
      break;
    case INT64:
      int64Array = (List<Long>) value;
      result = ByteBuffer.allocate(8 * int64Array.size()).order(ByteOrder.LITTLE_ENDIAN);
      for (long i : int64Array)
      {
        result.putLong(i);
      }
      break;
    case DOUBLE:
      doubleArray = (List<Double>) value;
      result = ByteBuffer.allocate(8 * doubleArray.size()).order(ByteOrder.LITTLE_ENDIAN);
      for (double d : doubleArray)
      {
        result.putDouble(d);
      }
      break;
    case SINGLE:
      singleArray = (List<Float>) value;
      result = ByteBuffer.allocate(4 * singleArray.size()).order(ByteOrder.LITTLE_ENDIAN);
      for (float s : singleArray)
      {
        result.putFloat(s);
      }
      break;
    default:
      throw new IllegalArgumentException(String.format("Array serialization of type %s is not supported", innerType));
    }
    return result;
  }

  public static Object deserializeValue(AttributeType valueType, byte[] buffer) throws IOException
  {
    // The whole array is the value, so its length serves as the data size.
    return deserializeValue(valueType, ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN), buffer.length);
  }

  /**
   * Reads from the buffer's current position; multi-byte types rely on the caller having set
   * little-endian order.
   */
  public static Object deserializeValue(AttributeType valueType, ByteBuffer buffer, int dataSize) throws IOException
  {
    Object result = null;

    switch (valueType)
    {
    case STRING:
      // A recorded size of 0 gives ""; otherwise every remaining byte is decoded, not just
      // dataSize bytes.
      if (dataSize == 0)
      {
        result = "";
      }
      else
      {
        result = stringCodingCharset.decode(buffer).toString();
      }
      break;
    case BINARY:
      // The slice shares content with the source from the current position to the limit;
      // serializeValue copies exactly these remaining bytes back out.
      result = buffer.slice();
      break;
    case BOOLEAN:
      result = (buffer.get() != 0);
      break;
    case DOUBLE:
      result = buffer.getDouble();
      break;
    case INT16:
    case UINT16:
      result = buffer.getShort();
      break;
    case INT32:
    case UINT32:
      result = buffer.getInt();
      break;
    case INT64:
    case UINT64:
      result = buffer.getLong();
      break;
    case INT8:
    case UINT8:
      result = buffer.get();
      break;
    case SINGLE:
      result = buffer.getFloat();
      break;
    case VECTOR_INT16:
    case VECTOR_INT32:
    case VECTOR_INT64:
    case VECTOR_SINGLE:
    case VECTOR_DOUBLE:
    case VECTOR_STRING:
    case MATRIX2D_INT16:
    case MATRIX2D_INT32:
    case MATRIX2D_INT64:
    case MATRIX2D_DOUBLE:
    case MATRIX2D_SINGLE:
      // Element type from innerTypeMap; dataSize matters only for numeric arrays.
      result = readArray(innerTypeMap.get(valueType), buffer, dataSize);
      break;
    default:
      throw new IllegalArgumentException(String.format("Deserializing value of type %s is not supported", valueType));
    }
    return result;
  }

  /**
   * String arrays carry their own count; numeric arrays get their element count from totalSize.
   */
  private static Object readArray(AttributeType innerType, ByteBuffer buffer, int totalSize) throws IOException
  {
    List<String> result = null;
    List<Short> resultShort = null;
    int len;
    int arraySize = 0;
    int stringLen;
    ByteBuffer buffer2;
    short shortElement;
    List<Integer> resultInt;
    int intElement;
    List<Long> resultLong;
    long longElement;
    List<Float> resultFloat;
    float floatElement;
    List<Double> resultDouble;
    double doubleElement;
    switch (innerType)
    {
    case STRING:
      arraySize = buffer.getInt();
      // Each string needs at least its 4-byte length, so a count above remaining/4 cannot fit and
      // is rejected before allocation.
      if (arraySize < 0 || arraySize > buffer.remaining() / 4)
      {
        throw new IOException(String.format("Invalid string array size %d", arraySize));
      }
      result = new ArrayList<String>(arraySize);
      for (int i = 0; i < arraySize; i++)
      {
        stringLen = buffer.getInt();
        String element = "";
        // A negative length passes this check and yields "" without advancing the buffer.
        if (stringLen > buffer.remaining())
        {
          throw new IOException(String.format("Invalid string length %d", stringLen));
        }
        if (stringLen > 0)
        {
          // The slice with a limit decodes exactly stringLen bytes; the source position is then
          // moved past them by hand.
          buffer2 = buffer.slice();
          buffer2.limit(stringLen);
          element = stringCodingCharset.decode(buffer2).toString();
          buffer.position(buffer.position() + stringLen);
        }
        result.add(element);
      }
      break;
    case INT16:
      // Any remainder is dropped; for example, a totalSize of 7 reads 3 shorts.
      len = totalSize / 2;
      // The initial capacity is capped by the bytes actually present, so an inflated totalSize
      // cannot force a huge preallocation; reading past the end then throws
      // BufferUnderflowException.
      resultShort = new ArrayList<Short>(Math.max(0, Math.min(len, buffer.remaining() / 2)));
      for (int i = 0; i < len; i++)
      {
        shortElement = buffer.getShort();
        resultShort.add(new Short(shortElement));
      }
      return resultShort;
    case INT32:
      // Same scheme with 4-byte elements; for example, a totalSize of 10 reads 2 ints.
      len = totalSize / 4;
      resultInt = new ArrayList<Integer>(Math.max(0, Math.min(len, buffer.remaining() / 4)));
      for (int i = 0; i < len; i++)
      {
        intElement = buffer.getInt();
        resultInt.add(new Integer(intElement));
      }
      return resultInt;
    case INT64:
      // Same scheme with 8-byte elements.
      len = totalSize / 8;
      resultLong = new ArrayList<Long>(Math.max(0, Math.min(len, buffer.remaining() / 8)));
      for (int i = 0; i < len; i++)
      {
        longElement = buffer.getLong();
        resultLong.add(new Long(longElement));
      }
      return resultLong;
    case DOUBLE:
      // Doubles also use 8-byte elements.
      len = totalSize / 8;
      resultDouble = new ArrayList<Double>(Math.max(0, Math.min(len, buffer.remaining() / 8)));
      for (int i = 0; i < len; i++)
      {
        doubleElement = buffer.getDouble();
        resultDouble.add(new Double(doubleElement));
      }
      return resultDouble;
    case SINGLE:
      // Floats use 4-byte elements, like ints.
      len = totalSize / 4;
      resultFloat = new ArrayList<Float>(Math.max(0, Math.min(len, buffer.remaining() / 4)));
      for (int i = 0; i < len; i++)
      {
        floatElement = buffer.getFloat();
        resultFloat.add(new Float(floatElement));
      }
      return resultFloat;
    default:
      throw new IllegalArgumentException(String.format("Deserializing array of type %s is not supported", innerType));
    }
    // Only the string case reaches this return; the numeric cases return their lists directly.
    return result;
  }

}

/**
 * Plain mutable field holder; lastIndex starts at -1, every other field at its default.
 */
final class SaveRecord {
    int count;
    byte level;
    short[] slots;
    byte[] data;
    long timestamp;
    short lastIndex = -1;
}

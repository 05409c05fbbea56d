/*
 * Joins reading and writing at any position into one type, which ByteArrayInOut and FileInOut both
 * implement.
 */
package app.io;

public interface RandomAccessInOut extends RandomAccessInput, RandomAccessOutput
{
}

/*
 * Stores elements in fixed-length arrays (chunks) held in an ArrayList. Elements are appended
 * through a write cursor made of a chunk index and an element index, and read through a separate
 * read cursor kept in the list itself. The default iterator consumes the list: it nulls each slot
 * it returns and drops each chunk it passes, while nonDestructiveIterable walks the same chunks
 * with its own cursor. Sorting copies each group of chunks into one buffer, runs
 * Arrays.parallelSort on it and writes it back. When there is more than one group, each sorted
 * group is wrapped in a ChunkGroup reader, the list is reset, and a two-way or N-way merge re-adds
 * every element in order.
 */
package com.renvalor.heaphero.superpower.support;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

/**
 * An overhead-conserving replacement for ArrayList. Its memory does not double every time it has run out of capacity -
 * it allocates smaller arrays and leaves them alone once allocated. For this reason interfaces like List provide only
 * the subset which could be served with acceptable efficiency.
 *
 * Also offers a destructive iterator, which allows GC to free up memory as the iterator goes through the list.
 */
public class ChunkedArrayList<E> implements Iterable<E> {
    /**
     * With the default 8192 elements per chunk and 512 chunks per sort group, one group holds up
     * to 4,194,304 elements, and its sort buffer is that long.
     */
    private static final int DEFAULT_CHUNK_SIZE = 8192;
    private static final int DEFAULT_MAX_CHUNKS_TO_SORT = 512;

    private final int chunkSize;
    private final int maxChunksToSort;

    /**
     * Chunk arrays in order, where index i holds elements i*chunkSize to (i+1)*chunkSize-1. The
     * destructive iterator sets the slots of chunks it has passed to null.
     */
    private ArrayList<E[]> chunks = new ArrayList<>();

    /**
     * Chunk and slot of the last stored element, both -1 while nothing has been added;
     * writeChunkIdx == -1 is the emptiness test used throughout the class.
     */
    private int writeChunkIdx = -1;
    private int writeElIdx = -1;

    /**
     * Chunk and slot of the last element returned by the destructive iterator, -1 before the first
     * read; reading is finished once this equals the write cursor.
     */
    private int readChunkIdx = -1;
    private int readElIdx = -1;

    public ChunkedArrayList() {
        chunkSize = DEFAULT_CHUNK_SIZE;
        maxChunksToSort = DEFAULT_MAX_CHUNKS_TO_SORT;
    }

    /**
     * Package-private; lets callers in this package choose the chunk length and how many chunks
     * are sorted together.
     */
    ChunkedArrayList(int chunkSize, int maxChunksToSort) {
        this.chunkSize = chunkSize;
        this.maxChunksToSort = maxChunksToSort;
    }

    public boolean add(E t) {
        E[] chunk;
        // A new chunk is needed for the very first element or when slot chunkSize-1 is filled.
        // With chunkSize 4, the fifth add finds writeElIdx 3, allocates chunk 1 and resets
        // writeElIdx to -1, so the pre-increment below stores the element at slot 0.
        if (writeChunkIdx < 0 || writeElIdx == (chunkSize -1)) {
            writeChunkIdx++;
            // Generic arrays can't be created directly, so an Object[] is cast to E[].
            chunk = (E[]) new Object[chunkSize];
            chunks.add(chunk);
            writeElIdx = -1;
        } else {
            chunk = chunks.get(writeChunkIdx);
        }

        chunk[++writeElIdx] = t;
        return true;
    }

    /**
     * If this list has never been written, it takes over other's chunk list by reference and
     * resets other, so the two don't share arrays. Otherwise other is drained through its
     * destructive iterator, which nulls other's slots as they are added here.
     */
    public void addAll(ChunkedArrayList<E> other) {
        if (writeChunkIdx == -1) {
            this.chunks = other.chunks;
            this.writeChunkIdx = other.writeChunkIdx;
            this.writeElIdx = other.writeElIdx;
            other.reset();
        } else {
            for (E e : other) {
                this.add(e);
            }
        }
    }

    /**
     * Compares the read cursor with the write cursor, so it reports what is left for the
     * destructive iterator rather than what was stored; size() can be non-zero while this returns
     * true.
     */
    public boolean isEmpty() {
        return writeChunkIdx == -1 || (readChunkIdx == writeChunkIdx && readElIdx == writeElIdx);
    }

    /**
     * Replaces the chunk list instead of clearing it, so a holder of the old list keeps its
     * arrays: a list that took it over in addAll, or the ChunkGroups built in mergeGroups.
     */
    public void reset() {
        this.chunks = new ArrayList<>();
        this.writeChunkIdx = -1;
        this.writeElIdx = -1;
        this.readChunkIdx = -1;
        this.readElIdx = -1;
    }

    public int size() {
        if (writeChunkIdx == -1) {
            return 0;
        }
        // Counts stored elements from the write cursor only and ignores reads. With chunkSize
        // 8192, writeChunkIdx 1 and writeElIdx 9, it returns 8192 + 9 + 1 = 8202.
        return (writeChunkIdx * chunkSize + writeElIdx) + 1;
    }

    public Iterator<E> iterator() {
        return new CALIterator();
    }

    public Iterable<E> nonDestructiveIterable() {
        return new WithNonDestructiveIterator<>(this);
    }

    /**
     * Advances the list's own read cursor, so iterating consumes the list; only the current chunk
     * reference belongs to the iterator.
     */
    private class CALIterator implements Iterator<E> {
        private E[] curChunk;
        public boolean hasNext() {
            return !ChunkedArrayList.this.isEmpty();
        }

        @Override
        public E next() {
            // The first call loads chunk 0 lazily. next() does no bounds check of its own, so
            // callers must check hasNext() first.
            if (readChunkIdx == -1) {
                readChunkIdx++;
                curChunk = chunks.get(readChunkIdx);
            }

            readElIdx++;
            // Stepping off the end of a chunk frees that chunk by nulling its entry in the chunk
            // list before moving to slot 0 of the next chunk.
            if (readElIdx == chunkSize) {
                chunks.set(readChunkIdx, null);
                readChunkIdx++;

                curChunk = chunks.get(readChunkIdx);
                readElIdx = 0;
            }

            E result = curChunk[readElIdx];
            // Clearing the slot lets the element be collected once the caller drops it, even while
            // its chunk is still in use.
            curChunk[readElIdx] = null;
            return result;
        }
    }

    /**
     * Holds the list as a raw type, so chunk arrays are cast back to E[] when read.
     */
    private static class WithNonDestructiveIterator<E> implements Iterable<E> {
        private final ChunkedArrayList cal;

        WithNonDestructiveIterator(ChunkedArrayList<E> cal) {
            this.cal = cal;
        }

        @Override
        public Iterator<E> iterator() {
            return new NonDestructiveCALIterator();
        }

        /**
         * Keeps its own read cursor and leaves the list's cursor, slots and chunks untouched.
         */
        private class NonDestructiveCALIterator implements Iterator<E> {
            int readChunkIdx = -1;
            int readElIdx = -1;

            private E[] curChunk;

            public boolean hasNext() {
                // Compares against the list's write cursor as it stands at each call, so elements
                // added during iteration are also visited.
                return cal.writeChunkIdx != -1 && (readChunkIdx != cal.writeChunkIdx || readElIdx != cal.writeElIdx);
            }

            @Override
            public E next() {
                if (readChunkIdx == -1) {
                    readChunkIdx++;
                    curChunk = (E[]) cal.chunks.get(readChunkIdx);
                }

                readElIdx++;
                if (readElIdx == cal.chunkSize) {
                    readChunkIdx++;
                    curChunk = (E[]) cal.chunks.get(readChunkIdx);
                    readElIdx = 0;
                }

                return curChunk[readElIdx];
            }
        }
    }

    /**
     * Sorts groups of maxChunksToSort chunks. If there are more chunks than maxChunksToSort then the sorted groups
     * are later merged together into a single list. Lookup is by index, have side effects, therefore this function
     * is not thread safe.
     */
    public void sort(Comparator<E> c) {
        if (writeChunkIdx == -1) {
            return;
        }

        // Groups are counted by chunk index. With maxChunksToSort 512 and writeChunkIdx 600 there
        // are 600/512 + 1 = 2 groups.
        int nGroups = (writeChunkIdx / maxChunksToSort) + 1;

        for (int group = 0; group < nGroups; group++) {
            int startChunkIdx = group * maxChunksToSort;
            // endChunkIdx is exclusive for full chunks, and the group that reaches writeChunkIdx
            // adds the partly filled last chunk separately. Continuing the example with chunkSize
            // 8192 and writeElIdx 99: group 0 is chunks 0-511, and group 1 is chunks 512-599 plus
            // 100 elements of chunk 600, giving a buffer of 88*8192 + 100 = 720,996.
            int endChunkIdx = Math.min((group + 1) * maxChunksToSort, writeChunkIdx);
            int tmpBufSize = (endChunkIdx - startChunkIdx) * chunkSize;

            if (endChunkIdx == writeChunkIdx) {
                tmpBufSize += writeElIdx + 1;
            }

            // Copying into one flat buffer lets a single parallel sort order the whole group; the
            // sorted buffer is then written back across the same chunks in order.
            E[] tmpBuf = (E[]) new Object[tmpBufSize];
            int idxInAr = 0;
            E[] chunk;

            for (int chunkIdx = startChunkIdx; chunkIdx < endChunkIdx; chunkIdx++) {
                chunk = chunks.get(chunkIdx);
                System.arraycopy(chunk, 0, tmpBuf, idxInAr, chunkSize);
                idxInAr += chunkSize;
            }

            if (endChunkIdx == writeChunkIdx) {
                System.arraycopy(chunks.get(writeChunkIdx), 0, tmpBuf, idxInAr, writeElIdx + 1);
            }

            Arrays.parallelSort(tmpBuf, c);
            idxInAr = 0;

            for (int chunkIdx = startChunkIdx; chunkIdx < endChunkIdx; chunkIdx++) {
                chunk = chunks.get(chunkIdx);
                System.arraycopy(tmpBuf, idxInAr, chunk, 0, chunkSize);
                idxInAr += chunkSize;
            }

            if (endChunkIdx == writeChunkIdx) {
                System.arraycopy(tmpBuf, idxInAr, chunks.get(writeChunkIdx), 0, writeElIdx + 1);
            }
        }

        // A single group is already fully sorted in place; several groups are each sorted but
        // still need merging.
        if (nGroups == 1) {
            return;
        }

        mergeGroups(c);
    }

    /**
     * Wraps each sorted group in a ChunkGroup reader, empties this list, then rebuilds it by
     * re-adding every element in merged order.
     */
    private void mergeGroups(Comparator<E> c) {
        ChunkGroup<E>[] groups;
        {
            int nGroups = (writeChunkIdx / maxChunksToSort) + 1;
            groups = new ChunkGroup[nGroups];

            for (int group = 0; group < nGroups; group++) {
                int startChunkIdx = group * maxChunksToSort;
                // Here endChunkIdx is inclusive, unlike in sort(). In the example above, group 0
                // is chunks 0-511 and group 1 is chunks 512-600, whose last chunk holds writeElIdx
                // + 1 = 100 elements.
                int endChunkIdx = Math.min(((group + 1) * maxChunksToSort) - 1, writeChunkIdx);

                int lastChunkSize = endChunkIdx == writeChunkIdx ? writeElIdx + 1 : chunkSize;

                groups[group] = new ChunkGroup<>(chunks, startChunkIdx, endChunkIdx, chunkSize, lastChunkSize);
            }
        }

        // reset() must come after the groups capture the chunk arrays and before any add(). The
        // merged output then goes into fresh chunks, and each old chunk becomes collectable as its
        // ChunkGroup moves past it.
        reset();

        if (groups.length == 2) {
            mergeTwoGroups(groups, c);
        } else {
            mergeNGroups(groups, c);
        }
    }

    /**
     * A two-way merge that keeps one pending element per group. Both groups must hold at least one
     * element, because next() is called on each before any check. On equal elements, group 1 is
     * taken first.
     */
    private void mergeTwoGroups(ChunkGroup<E>[] groups, Comparator<E> c) {
        ChunkGroup<E> group0 = groups[0];
        ChunkGroup<E> group1 = groups[1];

        E el0 = group0.next();
        E el1 = group1.next();

        while (true) {
            if (c.compare(el0, el1) < 0) {
                add(el0);

                // When group 0 runs out, el1 is still pending and must be added before group 1 is
                // drained below; the mirrored branch adds el0.
                if (group0.hasNext()) {
                    el0 = group0.next();
                } else {
                    add(el1);
                    break;
                }
            } else {
                add(el1);

                if (group1.hasNext()) {
                    el1 = group1.next();
                } else {
                    // group 1 ended
                    add(el0);
                    break;
                }
            }
        }

        // One of the groups still has unadded elements
        if (group0.hasNext()) {
            while (group0.hasNext()) {
                add(group0.next());
            }
        } else {
            while (group1.hasNext()) {
                add(group1.next());
            }
        }
    }

    /**
     * Keeps one head element per group in topVec, sorted ascending, with topGroupIdx recording
     * each element's group. The smallest head at index 0 is added to the list and replaced by the
     * next element of the same group.
     */
    private void mergeNGroups(ChunkGroup<E>[] groups, Comparator<E> c) {
        // hard-coded Simple Priority Queue
        final int nGroups = groups.length;

        E[] topVec = (E[]) new Object[nGroups];
        int[] topGroupIdx = new int[nGroups];

        for (int i = 0; i < nGroups; i++) {
            // Inserting with vecSize equal to i builds the sorted head vector one group at a time.
            insert(topVec, topGroupIdx, groups[i].next(), i, i, c);
        }
        int vecSize = nGroups;

        while (true) {
            E nextEl = topVec[0];
            int nextGroupIdx = topGroupIdx[0];
            add(nextEl);
            removeZeroEl(topVec, topGroupIdx, vecSize);
            vecSize--;

            ChunkGroup<E> group = groups[nextGroupIdx];

            // Once the vector is empty, only the group just popped can still hold elements, so its
            // remainder is copied straight through without comparisons.
            if (vecSize == 0) {
                // no more elements anywhere @ top
                while (group.hasNext()) {
                    add(group.next());
                }
                break;
            }
            if (group.hasNext()) {
                insert(topVec, topGroupIdx, group.next(), nextGroupIdx, vecSize, c);
                vecSize++;
            }
        }
    }

    /**
     * Inserts el into the first vecSize entries of topVec, keeping them ascending, and moves
     * topGroupIdx in step; both arrays need room for one more entry.
     */
    private void insert(E[] topVec, int[] topGroupIdx, E el, int elGroupIdx, int vecSize, Comparator<E> c) {
        if (vecSize == 0) {
            topVec[0] = el;
            topGroupIdx[0] = elGroupIdx;
        } else if (vecSize == 1) {
            if (c.compare(el, topVec[0]) < 0) {
                topVec[1]  = topVec[0];
                topGroupIdx[1] = topGroupIdx[0];
                topVec[0] = el;
                topGroupIdx[0] = elGroupIdx;
            } else {
                topVec[1] = el;
                topGroupIdx[1] = elGroupIdx;
            }
        } else {
            int leftIdx = 0;
            int rightIdx = vecSize - 1;

            // The loop narrows the window until one candidate slot remains, and the comparison
            // after it picks a side of that slot. Example: topVec [3, 5, 8], vecSize 3, el 6. mid
            // 1 gives leftIdx 2 and the loop stops; 6 < 8 gives insIdx 2, 8 shifts right, and the
            // result is [3, 5, 6, 8].
            do {
                int midIdx = (leftIdx + rightIdx) >>> 1;
                if (c.compare(el, topVec[midIdx]) < 0) {
                    rightIdx = midIdx - 1;
                } else {
                    leftIdx = midIdx + 1;
                }
            } while (rightIdx > leftIdx);

            // decide on which side of the remaining slot the element goes
            int insIdx = c.compare(el, topVec[leftIdx]) < 0 ? leftIdx : leftIdx + 1;

            // shift the tail right to make room for the new element
            if (insIdx < vecSize) {
                System.arraycopy(topVec, insIdx, topVec, insIdx + 1, vecSize - insIdx);
                System.arraycopy(topGroupIdx, insIdx, topGroupIdx, insIdx + 1, vecSize - insIdx);
            }

            topVec[insIdx] = el;
            topGroupIdx[insIdx] = elGroupIdx;
        }
    }

    /**
     * Shifts entries 1 to vecSize-1 left by one. The last old slot keeps a stale copy, which the
     * caller's vecSize-- puts out of range.
     */
    private void removeZeroEl(E[] topVec, int[] topGroupIdx, int vecSize) {
        System.arraycopy(topVec, 1, topVec, 0, vecSize - 1);
        System.arraycopy(topGroupIdx, 1, topGroupIdx, 0, vecSize - 1);
    }

    /**
     * Reads one sorted group's chunks in order for the merges. It counts elements read against
     * size, so the unused tail of a partly filled last chunk is not returned.
     */
    private static class ChunkGroup<E> {
        private final E[][] chunks;
        private final int size;

        private E[] curChunk;
        private int readChunkIdx = 0;
        private int readElIdx = 0;
        private int nTraversed = 0;

        ChunkGroup(ArrayList<E[]> allChunks, int startChunkIdx, int endChunkIdx, int chunkSize,
                   int lastChunkSize) {
            int nChunks = endChunkIdx - startChunkIdx + 1;
            // Every chunk but the last is full. For the group of chunks 512-600 above, size is
            // 88*8192 + 100 = 720,996.
            this.size = (nChunks - 1) * chunkSize + lastChunkSize;

            this.chunks = (E[][]) new Object[nChunks][];

            for (int i = 0; i < nChunks; i++) {
                this.chunks[i] = allChunks.get(startChunkIdx + i);
            }

            curChunk = this.chunks[0];
        }

        boolean hasNext() {
            return nTraversed < size;
        }

        E next() {
            E result = curChunk[readElIdx];
            readElIdx++;

            if (readElIdx == curChunk.length) {
                // let GC take this chunk
                chunks[readChunkIdx] = null;

                readChunkIdx++;
                // The bound check avoids indexing past the group after its final chunk; hasNext()
                // then returns false because of the count.
                if (readChunkIdx < chunks.length) {
                    curChunk = chunks[readChunkIdx];
                    readElIdx = 0;
                }
            }

            nTraversed++;
            return result;
        }
    }
}

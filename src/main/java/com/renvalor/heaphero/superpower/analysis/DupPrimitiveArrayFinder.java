/*
 * Finds primitive arrays with identical contents and gives each distinct content an internal id
 * from a shared AtomicInteger. It also counts total and unique arrays per primitive type. The
 * first array with a given hash is kept cheaply in candidateArrs as an object table index. A hash
 * moves into a chain of UniqueArray entries in dupAndSuspiciousArrs only when a second array with
 * that hash arrives, and element-by-element comparison then separates real duplicates from hash
 * collisions. dupArrays merges two finders into one DupObjStats, with both the per-type list and
 * the per-array list sorted by overhead, largest first.
 */
package com.renvalor.heaphero.superpower.analysis;

import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JPrimitiveArray;
import com.renvalor.heaphero.superpower.stats.DupObjStats;
import com.renvalor.heaphero.superpower.stats.DupObject;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class DupPrimitiveArrayFinder {
	private final Heap heap;
	/**
	 * Holds hashes seen at least twice, each mapped to a chain of distinct contents; the initial
	 * capacity is one slot per 128 heap objects.
	 */
	private final Int2ObjectOpenHashMap<UniqueArray> dupAndSuspiciousArrs;
	/**
	 * Maps a hash to the object table index of the single array seen so far with that hash; a
	 * value of 0 reads as absent because of defaultReturnValue(0).
	 */
	private final Int2IntOpenHashMap candidateArrs;
	/** One entry per primitive array type. */
	private final DupObjStats.DupObjType[] doTypes = new DupObjStats.DupObjType[8];
	private int nTotalArrays;
	/**
	 * incrementAndGet keeps ids distinct among all finders that share this counter.
	 */
	private final AtomicInteger currentId;

	// Entry in a linked list of distinct arrays that share the same hash code.
	// Elements are read from the heap on demand.
	private static class UniqueArray {
		final int uniqueId;
		/**
		 * Counts every array with this content, including arrObj itself.
		 */
		int nInstances;
		final JPrimitiveArray arrObj;
		UniqueArray next;

		UniqueArray(JPrimitiveArray arrObj, int uniqueId) {
			this.arrObj = arrObj;
			this.uniqueId = uniqueId;
		}

		Object elements() {
			return arrObj.readElements();
		}
	}

	public DupPrimitiveArrayFinder(Heap heap, AtomicInteger currentId) {
		this.heap = heap;
		this.currentId = currentId;
		dupAndSuspiciousArrs = new Int2ObjectOpenHashMap<UniqueArray>((int) (heap.totalNumObjects / 128));
		candidateArrs = new Int2IntOpenHashMap((int) (heap.totalNumObjects / 128));
		candidateArrs.defaultReturnValue(0);
		for (int i = 0; i < 8; i++) {
			doTypes[i] = new DupObjStats.DupObjType(JClass.PRIMITIVE_ARR_CLASSES[i], 0, 0, 0L);
		}
	}

	void add(JPrimitiveArray arr) {
		nTotalArrays++;
		int arrSigId = arr.getClazz().primitiveArrSigId;
		DupObjStats.DupObjType doType = doTypes[arrSigId];
		doType.nObjs++;
		Object els = arr.readElements();
		int hash = hashCode(els, arrSigId);
		int idxInObjTable = candidateArrs.get(hash);
		// No single candidate exists for this hash, so the hash is either new or already promoted
		// to a chain.
		if (idxInObjTable == 0) {
			UniqueArray uniqArr = dupAndSuspiciousArrs.get(hash);
			if (uniqArr == null) {
				arr.setInternalId(currentId.incrementAndGet());
				doType.nUniqObjs++;
				// Only the table index is stored; the contents are read back from the heap if
				// another array hashes the same.
				candidateArrs.put(hash, arr.idxInObjTable);
			} else {
				UniqueArray prevEntry = null;
				// The walk stops at an equal entry or runs off the end. prevEntry trails one step
				// behind so a new content can be appended at the tail; it is never null there
				// because the chain head is non-null.
				while (uniqArr != null && !arraysEqual(uniqArr, arr, els)) {
					prevEntry = uniqArr;
					uniqArr = uniqArr.next;
				}
				if (uniqArr == null) {
					uniqArr = new UniqueArray(arr, currentId.incrementAndGet());
					prevEntry.next = uniqArr;
					doType.nUniqObjs++;
				}
				uniqArr.nInstances++;
				arr.setInternalId(uniqArr.uniqueId);
			}
		} else {
			// This is the second array for this hash, so the hash leaves candidateArrs and moves
			// to the chain map whether or not the contents match.
			candidateArrs.remove(hash);
			JPrimitiveArray oldArr = (JPrimitiveArray) heap.getObjectForObjTableIdx(idxInObjTable);
			if (arraysEqual(oldArr, arr, els)) {
				int internalId = oldArr.getInternalId();
				arr.setInternalId(internalId);
				// Equal contents give one entry with 2 instances that reuses the old id, with the
				// newer array as its representative.
				UniqueArray uniqArr = new UniqueArray(arr, internalId);
				uniqArr.nInstances = 2;
				dupAndSuspiciousArrs.put(hash, uniqArr);
			} else {
				// A collision gives two entries with one instance each, with the older array at
				// the head.
				UniqueArray uniqArr = new UniqueArray(oldArr, oldArr.getInternalId());
				uniqArr.nInstances++;
				dupAndSuspiciousArrs.put(hash, uniqArr);
				UniqueArray uniqArr2 = new UniqueArray(arr, currentId.incrementAndGet());
				doType.nUniqObjs++;
				arr.setInternalId(uniqArr2.uniqueId);
				uniqArr2.nInstances++;
				uniqArr.next = uniqArr2;
			}
		}
	}

	/**
	 *
	 * @param extra Another DupPrimitiveArrayFinder whose data is merged with this one.
	 * @return Duplicate array statistics combined from this and the extra DupPrimitiveArrayFinder.
	 */
	DupObjStats dupArrays(DupPrimitiveArrayFinder extra) {
		ArrayList<DupObject> dupArrays = new ArrayList<DupObject>(dupAndSuspiciousArrs.size() / 20);
		long totalOvhd = 0;
		int nUniqArrs = 0;
		List<DupObjStats.DupObjType> dupArrayTypes = new ArrayList<DupObjStats.DupObjType>();
		for (DupPrimitiveArrayFinder dpf : new DupPrimitiveArrayFinder[]{this, extra}) {
			ObjectIterator<UniqueArray> iterator = dpf.dupAndSuspiciousArrs.values().iterator();
			while (iterator.hasNext()) {
				for (UniqueArray uniqArr = iterator.next(); uniqArr != null; uniqArr = uniqArr.next) {
					nUniqArrs++;
					JClass objClazz = uniqArr.arrObj.getClazz();
					DupObjStats.DupObjType doType = dpf.doTypes[objClazz.primitiveArrSigId];
					if (uniqArr.nInstances > 1) {
						// One copy is needed, so the rest count as overhead: a 48-byte array with
						// 3 instances gives 48 × 2 = 96 bytes.
						long ovhd = uniqArr.arrObj.getSize() * (uniqArr.nInstances - 1);
						totalOvhd += ovhd;
						doType.ovhd += ovhd;
						dupArrays.add(new DupObject(uniqArr.arrObj.idxInObjTable, uniqArr.nInstances, ovhd, uniqArr.uniqueId));
					}
				}
			}

			// Types with no arrays are dropped, and each finder's types are added to the list
			// separately.
			for (DupObjStats.DupObjType doType : dpf.doTypes) {
				if (doType.nObjs > 0) {
					dupArrayTypes.add(doType);
				}
			}
		}
		// Sorts descending by overhead; Long.signum turns the long difference into the int that a
		// Comparator must return.
		Collections.sort(dupArrayTypes, (da1, da2) -> Long.signum(da2.ovhd - da1.ovhd));
		Collections.sort(dupArrays, (da1, da2) -> Long.signum(da2.ovhd - da1.ovhd));
		// The unique count adds the chain entries to the hashes still holding a single candidate,
		// each of which is a distinct array.
		return new DupObjStats(nTotalArrays + extra.nTotalArrays,
				nUniqArrs + candidateArrs.size() + extra.candidateArrs.size(),
				totalOvhd, dupArrayTypes, dupArrays);
	}


	/**
	 * Ids 0 to 7 stand for boolean, byte, char, short, int, float, long and double, the same order
	 * arrayContentsEqual uses.
	 */
	private int hashCode(Object els, int arrSigId) {
		switch (arrSigId) {
			case 0: return Arrays.hashCode((boolean[]) els);
			case 1: return Arrays.hashCode((byte[]) els);
			case 2: return Arrays.hashCode((char[]) els);
			case 3: return Arrays.hashCode((short[]) els);
			case 4: return Arrays.hashCode((int[]) els);
			case 5: return Arrays.hashCode((float[]) els);
			case 6: return Arrays.hashCode((long[]) els);
			case 7: return Arrays.hashCode((double[]) els);
			default:
				return 0;
		}
	}


	private boolean arraysEqual(UniqueArray uniqArr, JPrimitiveArray arr, Object arrEls) {
		// Class and length are checked first, so elements are read from the heap only when the
		// arrays could match.
		return uniqArr.arrObj.getClazz() == arr.getClazz() && uniqArr.arrObj.length == arr.length &&
				arrayContentsEqual(uniqArr.elements(), arrEls, arr.elementTypeSigId());
	}


	private boolean arraysEqual(JPrimitiveArray arr1, JPrimitiveArray arr2, Object arr2Els) {
		if (arr1.getClazz() == arr2.getClazz() && arr1.length == arr2.length) {
			return arrayContentsEqual(arr1.readElements(), arr2Els, arr1.elementTypeSigId());
		}
		return false;
	}


	private boolean arrayContentsEqual(Object els1, Object els2, int typeSigId) {
		switch (typeSigId) {
			case 0: return Arrays.equals((boolean[]) els1, (boolean[]) els2);
			case 1: return Arrays.equals((byte[]) els1, (byte[]) els2);
			case 2: return Arrays.equals((char[]) els1, (char[]) els2);
			case 3: return Arrays.equals((short[]) els1, (short[]) els2);
			case 4: return Arrays.equals((int[]) els1, (int[]) els2);
			case 5: return Arrays.equals((float[]) els1, (float[]) els2);
			case 6: return Arrays.equals((long[]) els1, (long[]) els2);
			case 7: return Arrays.equals((double[]) els1, (double[]) els2);
			default:
				return false;
		}
	}
}

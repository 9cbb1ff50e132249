/*
 * Records one sound effect's pool, sound id and stream. Its identity is a per-instance record
 * number from a static counter that skips zero, used by equals and hashCode.
 */
package com.velvevo.intrinsics;

class SoundPoolSfx {
	public SoundPoolInfo info_;

	public int recId_ = genNextId();
	public int id_ = 0;
	public  int stream_ = 0;	

	private static int recIdCounter_s = 0;

	private static int genNextId() {
		recIdCounter_s++;

		if (0 == recIdCounter_s) {
			recIdCounter_s++;
		}

		return recIdCounter_s;

	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SoundPoolSfx)) {
			return  false;		
		}

		SoundPoolSfx so = (SoundPoolSfx)o;

		return so.recId_ == recId_;
	}

	@Override
	public int hashCode() {
		return recId_;
	}
}

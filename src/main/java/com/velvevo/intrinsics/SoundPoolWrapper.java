/*
 * Spreads sound loading across a growing list of SoundPool instances and gives callers one integer
 * handle per loaded sound. Loads pass through getInfoToLoad and addSfx, which store the pool, its
 * sound id and the handle in sfxs_. Play, stop, setVolume and unload find that record by writing
 * the handle into the shared static probe tmpSfx_ and looking it up in sfxs_. A pool is released
 * and dropped once every sound loaded into it has been unloaded.
 */
package com.velvevo.intrinsics;

import android.content.res.AssetFileDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class SoundPoolWrapper
{
	/**
	 * A new pool is started once the newest one holds this many loads, so the 255th successful
	 * load lands in a second pool.
	 */
	private static final int ITEMS_IN_POOL = 254;
	public static final String LP = "RobinHood-JAVA";
	private static final boolean TRACE_LOG = false;
	/**
	 * Reused as the key in every handle lookup; only its recId_ is written before each sfxs_.get.
	 */
	private static SoundPoolSfx tmpSfx_ = new SoundPoolSfx();
	private List<SoundPoolInfo> pools_ = new ArrayList<SoundPoolInfo>();
	private final HashMap<SoundPoolSfx, SoundPoolSfx> sfxs_ = new HashMap<SoundPoolSfx, SoundPoolSfx>(400);
	
    public int load(AssetFileDescriptor fd)
    {
        SoundPoolInfo poolInfo = getInfoToLoad();
        // A returned id of 0 makes addSfx return 0 without counting the load against the pool.
        int id = poolInfo.pool_.load(fd, 1);
        return addSfx(poolInfo, id);
    }
    
    public int load(String filePath)
    {
        SoundPoolInfo poolInfo = getInfoToLoad();
        int id = poolInfo.pool_.load(filePath, 1);
        return addSfx(poolInfo, id);
    }
    
    public void unload(int soundID)
    {
        SoundPoolSfx sfx = null;
        if(soundID != 0)
        {
            SoundPoolWrapper.tmpSfx_.recId_ = soundID;
            sfx = sfxs_.get(SoundPoolWrapper.tmpSfx_);
            if(sfx != null)
                this.removeSfx(sfx);
        }
    }
    
    public void release()
    {
        for(SoundPoolInfo poolInfo : this.pools_)
            poolInfo.pool_.release();
        this.pools_.clear();
    }
    
    public int play(int soundID, float leftVolume, float rightVolume, boolean loop)
    {
        SoundPoolSfx sfx = null;
        SoundPoolWrapper.tmpSfx_.recId_ = soundID;
        sfx = sfxs_.get(SoundPoolWrapper.tmpSfx_);
        if(sfx == null)
            return 0;
        // Any stream still playing for this sound is stopped first, so one handle controls at most
        // one stream at a time.
        if(sfx.stream_ != 0)
        {
            sfx.info_.pool_.stop(sfx.stream_);
            sfx.stream_ = 0;
        }
        // A loop argument of -1 repeats forever and 0 plays once; priority is 1 and the rate is
        // normal speed.
        sfx.stream_ = sfx.info_.pool_.play(sfx.id_, 
                leftVolume, rightVolume, 1, 
                (loop) ? (-1) : (0), 1.0f);
        // Returns recId_, not the SoundPool stream id; stop and setVolume expect this value as
        // their streamID. A failed play returns 0.
        return (sfx.stream_ != 0) ? sfx.recId_ : 0;
    }
    
    public void stop(int streamID)
    {
        SoundPoolSfx sfx = null;
        if(streamID != 0)
        {
            SoundPoolWrapper.tmpSfx_.recId_ = streamID;
            sfx = this.sfxs_.get(SoundPoolWrapper.tmpSfx_);
            if((sfx != null) && (sfx.stream_ != 0))
            {
                sfx.info_.pool_.stop(sfx.stream_);
                sfx.stream_ = 0;
            }
        }
    }
    
    public void setVolume(int streamID,float leftVolume,float rightVolume)
    {
        SoundPoolSfx sfx = null;
        if(streamID != 0)
        {
            SoundPoolWrapper.tmpSfx_.recId_ = streamID;
            sfx = sfxs_.get(SoundPoolWrapper.tmpSfx_);
            if((sfx != null) && (sfx.stream_ != 0))
            {
                sfx.info_.pool_.setVolume(sfx.stream_,
                        leftVolume, rightVolume);
            }
        }
    }
    
    private SoundPoolInfo getInfoToLoad()
    {
        SoundPoolInfo poolInfo = null;
        int lastIndex = pools_.size();
        
        // Only the newest pool is filled; a pool with spare room further back is not chosen here
        // unless it becomes the last entry.
        if(pools_.size() == 0 || 
                pools_.get(lastIndex-1).loadsNum_ >= 
                ITEMS_IN_POOL)
        {
            // Sfx heap boundary
            poolInfo = new SoundPoolInfo();
            pools_.add(poolInfo);
        }
        else
            poolInfo = pools_.get(lastIndex-1);
        return poolInfo;
    }
    
    private int addSfx(SoundPoolInfo info, int id)
    {
        if(id == 0)
            return 0;

        info.loadsNum_++;
        SoundPoolSfx sfx = new SoundPoolSfx();
        sfx.id_ = id;
        sfx.info_ = info;
        sfxs_.put(sfx, sfx);
        return sfx.recId_;
    }
    
    private void removeSfx(SoundPoolSfx sfx)
    {
        sfxs_.remove(sfx);
        if(sfx.stream_ != 0)
            sfx.info_.pool_.stop(sfx.stream_);
        sfx.info_.pool_.unload(sfx.id_);
        sfx.info_.unloadsNum_++;
        // When every load into this pool has been unloaded, for example 3 loads and 3 unloads, the
        // whole SoundPool is released and removed from pools_.
        if(sfx.info_.loadsNum_ == sfx.info_.unloadsNum_)
        {
            // Reset pool
            sfx.info_.pool_.release();
            pools_.remove(sfx.info_);
        }
    }    
}

/*
 * Base for a selectable photo effect, holding its id, name string resource, icon resource and
 * whether it can be adjusted. Subclasses build the GPU filter chain in setStrength, and
 * createDefaultFilter builds it at level 2.
 */
package com.zentenia.uglyfilters;

import com.zentenia.gpuimage.filters.GPUImageFilter;

public abstract class Filter
{
	private String filterId = null;
	private int filterNameRid;
	private int iconRid;
	private boolean adjustable;
			
	public Filter(String filterId, int filterNameRid, int iconRid, boolean adjustable)
	{
		this.setFilterId(filterId);
		this.setFilterNameRid(filterNameRid);
		this.setIconRid(iconRid);
		this.setAdjustable(adjustable);
	}

	public GPUImageFilter createDefaultFilter()
	{
		// In the subclasses here, level 2 lands in the final else branch, which is the strongest
		// setting (amount 1).
		return setStrength(2);
	}
	
	public String getFilterId()
	{
		return filterId;
	}

	public void setFilterId(String filterId)
	{
		this.filterId = filterId;
	}

	public int getFilterNameRid()
	{
		return filterNameRid;
	}

	public void setFilterNameRid(int filterNameRid)
	{
		this.filterNameRid = filterNameRid;
	}

	public int getIconRid()
	{
		return iconRid;
	}

	public void setIconRid(int iconRid)
	{
		this.iconRid = iconRid;
	}

	public boolean getAdjustable()
	{
		return adjustable;
	}

	public void setAdjustable(boolean adjustable)
	{
		this.adjustable = adjustable;
	}

	/**
	 * Builds and returns a new filter for the level; the subclasses here treat 0 and 1 specially
	 * and any other value, negatives included, as the maximum.
	 */
	public abstract GPUImageFilter setStrength(int level);
}

/*
 * A collage-editing panel with four tool buttons (move, flip horizontal, flip vertical, rotate)
 * that reports each click to the inherited listener as one of the TOOL_ codes. The buttons are
 * inflated, found and wired only when setStructure gets a non-null structure, so that call must
 * come before showPanel, which touches the move button. The move button alone keeps state: it
 * toggles the framing flag and swaps its icon to match, and showPanel resets both to off before
 * notifying onShow.
 */
package com.zentenia.panels.okcancel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.ixvoro.photo.app.funnyphoto.R;
import com.zentenia.panels.IPanel;
import com.zentenia.panels.Structure;

public class CollageEditPanel extends OKCancelPanel
{
	/**
	 * Codes passed to listener.onChange; each button always sends the same code.
	 */
	public static final int TOOL_MOVE             = 0;
	public static final int TOOL_FLIP_HORIZONTAL  = 1;
	public static final int TOOL_FLIP_VERTICAL    = 2;
	public static final int TOOL_ROTATE           = 3;
	
    private ImageButton btnToolMove;
    private ImageButton btnToolFlipHorizontal;
    private ImageButton btnToolFlipVertical;
    private ImageButton btnToolRotate;
  
    /**
     * True while the move tool is toggled on; every showPanel resets it to false, so a reopened
     * panel starts with the tool off.
     */
    private boolean framing = false;
    
	public CollageEditPanel(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public CollageEditPanel(Context context)
	{
		// Both shorter constructors end at the three-argument one, passing a null attribute set
		// and defStyle 0.
		this(context, null);
	}

	public CollageEditPanel(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	@Override
	protected void findViews()
	{
		// The inherited views are found first; the four buttons exist only after
		// panel_collage_edit is inflated, so this must run after inflation or every lookup comes
		// back null.
		super.findViews();
		
	    btnToolMove = (ImageButton) this.findViewById(R.id.btnToolMove);
	    btnToolFlipHorizontal = (ImageButton) this.findViewById(R.id.btnToolFlipHorizontal);
	    btnToolFlipVertical = (ImageButton) this.findViewById(R.id.btnToolFlipVertical);
	    btnToolRotate = (ImageButton) this.findViewById(R.id.btnToolRotate);
	}

	public void showPanel(IPanel panel)
	{
		super.showPanel(panel);
		
		// The off icon and the false flag are reset together so the button never shows a state
		// that disagrees with framing.
		btnToolMove.setImageResource(R.drawable.tool_move_off_narrow);
		
		framing = false;
		
		if (listener != null)
			listener.onShow();
		
		invalidate();
	}
	
	@Override
	public void hidePanel()
	{
		super.hidePanel();
	}
	
	@Override
	public void setToDefaultValues()
	{
	}
	
	@Override
	public void setStructure(Structure structure)
	{
		this.structure = structure;
		
		// With a null structure the structure field is still stored, but nothing is inflated and
		// the buttons stay unset.
		if (structure != null)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			inflater.inflate(R.layout.panel_collage_edit, this);
			
			findViews();
			
		    btnToolMove.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v)
	            {
	            	// The listener gets TOOL_MOVE both when the tool turns on and when it turns
	            	// off, so it must track the toggle itself; this panel only mirrors it in the
	            	// icon.
	            	framing = !framing;
	            	if (framing)
	            		btnToolMove.setImageResource(R.drawable.tool_move_on_narrow);
	            	else
	            		btnToolMove.setImageResource(R.drawable.tool_move_off_narrow);

	            	if (listener != null)
	            		listener.onChange(TOOL_MOVE);
	            }
	        });
	        
		    btnToolFlipHorizontal.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v)
	            {
	            	// Flip and rotate carry no state here: each click just reports its code, and
	            	// nothing is sent while no listener is set.
	            	if (listener != null)
	            		listener.onChange(TOOL_FLIP_HORIZONTAL);
	            }
	        });
	        
		    btnToolFlipVertical.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v)
	            {
	            	if (listener != null)
	            		listener.onChange(TOOL_FLIP_VERTICAL);
	            }
	        });
	        
		    btnToolRotate.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v)
	            {
	            	if (listener != null)
	            		listener.onChange(TOOL_ROTATE);
	            }
	        });
		}
	}
}

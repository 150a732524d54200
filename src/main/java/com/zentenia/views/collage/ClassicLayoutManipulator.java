/*
 * Lets the user drag the divider lines of a collage layout with one or more fingers, resizing the
 * tiles on either side. On a down event, the touch point is hit-tested against each line mapped
 * into screen space. A hit registers a tracker keyed by pointer id and snapshots the transforms of
 * the tiles that border that line. Move events turn the finger's screen delta into layout units
 * and clamp it, then shift the line and the attached ends of its bound lines, and resize the
 * bordering tiles and refit their pictures from the snapshot. Up or cancel releases the snapshot
 * reference taken at down.
 */
package com.zentenia.views.collage;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedHashMap;

public class ClassicLayoutManipulator implements CollageView.TouchEventHandler {
	private DipticClassicLayout layout;
	private View view;
	/**
	 * Hit-test tolerance is derived from this width (3.5 times it) in pointBelongsToLine.
	 */
	private float frameWidthPx;

	/**
	 * Only pointers whose down event hit a line get an entry, so other pointers are ignored on
	 * move and up.
	 */
	LinkedHashMap<Integer, MotionEventTracker> trackers = new LinkedHashMap<Integer, MotionEventTracker>();

	/**
	 * Scratch points reused for every line tested on each down event, so hit-testing allocates
	 * nothing per event.
	 */
	private PointF p1 = new PointF();
	private PointF p2 = new PointF();
	private PointF pc = new PointF();
	
	/**
	 * Minimal distance between tile edges, and between a tile edge and the window's edge.
	 */
	private static final float LINES_MIN_DISTANCE = 0.1f; 

	/**
	 * Keeps the down position (hotX/hotY) and the line's position at down, so each move computes
	 * an absolute position from the total finger delta instead of accumulating per-event steps.
	 */
	private class MotionEventTracker {
		public MotionEventTracker(float x, float y, ClassicLayoutLine line) {
			this.x = x;
			this.y = y;
			this.line = line;
			// A horizontal line is positioned by its y and a vertical one by its x; the first
			// point is read because both ends share that coordinate.
			if (ClassicLayoutLine.DIRC_HORIZONTAL == line.getRule()) {
				origLinePos = line.getFirstPoint().y;
			} else {
				origLinePos = line.getFirstPoint().x;
			}
			hotX = x;
			hotY = y;
		}

		float x;
		float y;
		float hotX;
		float hotY;
		float origLinePos;
		ClassicLayoutLine line;

		public void setPosition(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}

	public ClassicLayoutManipulator(DipticClassicLayout layout, float lineWidthPx, View view) {
		super();
		this.layout = layout;
		this.view = view;
		this.frameWidthPx = lineWidthPx;
	}

	@Override
	public void onTouchEvent(MotionEvent event, int index, float offsetX, float offsetY, float scaleX, float scaleY) {
		MotionEventTracker tracker;
		
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			ClassicLayoutLine subjectLine = null;
			// Lines are tested in list order and the first hit wins, so overlapping tolerance
			// zones favour earlier lines.
			for (int k = 0, km = layout.getLines().size(); k < km; k++) {
				ClassicLayoutLine line = layout.getLines().get(k);
				// Line points are in layout units and are mapped to view pixels as pos * scale +
				// offset before comparing with the touch.
				p1.set(line.getFirstPoint().x * scaleX + offsetX, line.getFirstPoint().y * scaleY + offsetY);
				p2.set(line.getLastPoint().x * scaleX + offsetX, line.getLastPoint().y * scaleY + offsetY);
				pc.set(event.getX(index),	event.getY(index));

				if (pointBelongsToLine(p1, p2, pc)) {
					subjectLine = line;
					break;
				}
			}
			
			if (subjectLine != null) {
				trackers.put(event.getPointerId(index),	new MotionEventTracker(event.getX(index), event.getY(index), subjectLine));
	
				// The snapshot must exist before any move, because repositionPicture always
				// recomputes from these stored values.
				backupTilesTransformations(subjectLine);
			}
			
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			tracker = trackers.get(event.getPointerId(index));
			if (tracker == null) {
				break;
			}
			
			// Releases the same tiles that were backed up for this line at down, keeping the
			// reference counts balanced.
			releaseTilesTransformationsBackups(tracker.line);
			
			trackers.remove(event.getPointerId(index));
			break;
		case MotionEvent.ACTION_MOVE:
			tracker = trackers.get(event.getPointerId(index));
			if (tracker == null) {
				break;
			}

			ClassicLayoutLine line = tracker.line;
			if (line.getRule() == ClassicLayoutLine.DIRC_HORIZONTAL) {
				// Example: origLinePos 0.5, scaleY 1000, finger 100 px below the down point gives
				// 0.5 + 100/1000 = 0.6.
				float dy = event.getY(index) - tracker.hotY;
				moveLineTo(line, tracker.origLinePos + dy / scaleY, tracker, offsetX, offsetY, scaleX, scaleY);
			} else {
				float dx = event.getX(index) - tracker.hotX;
				moveLineTo(line, tracker.origLinePos + dx / scaleX, tracker, offsetX, offsetY, scaleX, scaleY);
			}
			
			view.invalidate();
			break;
		}
	}

	/**
	 * Returns true only if the clamped position differs from the current one.
	 */
	private boolean moveLineTo(ClassicLayoutLine line, float newPos, MotionEventTracker tracker, float offsetX, float offsetY, float scaleX, float scaleY) {
		boolean changed = false;
		
		// Check line movement limits
		newPos = checkLineMotion(line, newPos);
		
		if (line.getRule() == ClassicLayoutLine.DIRC_HORIZONTAL) {
			// When clamping leaves the position unchanged, bound lines and tiles are not
			// recomputed.
			if (line.getFirstPoint().y != newPos) {
				line.getFirstPoint().y = newPos;
				line.getLastPoint().y = newPos;
				changed = true;
			} 
		} else {
			if (line.getFirstPoint().x != newPos) {
				line.getFirstPoint().x = newPos;
				line.getLastPoint().x = newPos;
				changed = true;
			} 
		}
		
		if (changed) {
			// Bound line ends are moved before the tiles are resized; the tiles read only this
			// line's new position.
			moveBoundLines(line);
			
			resizeBoundTiles(line, tracker, offsetX, offsetY, scaleX, scaleY);
		}
		
		return changed;
	}

	private void resizeBoundTiles(ClassicLayoutLine line, MotionEventTracker tracker, float offsetX, float offsetY, float scaleX, float scaleY) {
		// Because of the else-if, a tile is resized on at most one side per line.
		for(ClassicLayoutTile tile : layout.getTiles()) {
			if (ClassicLayoutLine.DIRC_HORIZONTAL == line.getRule()) {
				if (tile.getTopLine() == line.getId()) {
					resizeTileTop(tile, line, tracker, offsetY, scaleX, scaleY);
				} else if (tile.getBottomLine() == line.getId()) {
					resizeTileBottom(tile, line, tracker, offsetY, scaleX, scaleY);
				}
			} else {
				if (tile.getLeftLine() == line.getId()) {
					resizeTileLeft(tile, line, tracker, offsetX, scaleX, scaleY);
				} else if (tile.getRightLine() == line.getId()) {
					resizeTileRight(tile, line, tracker, offsetX, scaleX, scaleY);
				}
			}
		}		
	}

	private void resizeTileTop(ClassicLayoutTile tile, ClassicLayoutLine line, MotionEventTracker tracker, float offsetY, float scaleX, float scaleY) {
		// Both the layout-unit bounds and the screen bounds are updated, using screen = offsetY +
		// y * scaleY.
		tile.getBounds().top = line.getFirstPoint().y;
		tile.getScreenBounds().top = offsetY + line.getFirstPoint().y * scaleY;

		// Tiles without picture data only get new bounds.
		if (tile.getPicture().getData() != null) {
			repositionPicture(tile, scaleX, scaleY);
		}
	}

	private void resizeTileBottom(ClassicLayoutTile tile, ClassicLayoutLine line, MotionEventTracker tracker, float offsetY, float scaleX, float scaleY) {
		tile.getBounds().bottom = line.getFirstPoint().y;
		tile.getScreenBounds().bottom = offsetY + line.getFirstPoint().y * scaleY;
		
		if (tile.getPicture().getData() != null) {
			repositionPicture(tile, scaleX, scaleY);
		}
	}

	private void resizeTileLeft(ClassicLayoutTile tile, ClassicLayoutLine line, MotionEventTracker tracker, float offsetX, float scaleX, float scaleY) {
		tile.getBounds().left = line.getFirstPoint().x;
		tile.getScreenBounds().left = offsetX + line.getFirstPoint().x * scaleX;
		
		if (tile.getPicture().getData() != null) {
			repositionPicture(tile, scaleX, scaleY);
		}
	}

	private void resizeTileRight(ClassicLayoutTile tile, ClassicLayoutLine line, MotionEventTracker tracker, float offsetX, float scaleX, float scaleY) {
		tile.getBounds().right = line.getFirstPoint().x;
		tile.getScreenBounds().right = offsetX + line.getFirstPoint().x * scaleX;
		
		if (tile.getPicture().getData() != null) {
			repositionPicture(tile, scaleX, scaleY);
		}
	}

	/**
	 * Works from the snapshot (origZoom, origOffsetX/Y, origBounds) rather than current values, so
	 * repeated moves do not compound. Zoom grows only when the tile outgrows the picture. Example:
	 * picture 400x200, origZoom 1, tile height 300 px gives zoom 1.5, width 600, and ox shifted
	 * left by (600 - 400) / 2 = 100 to keep it centred.
	 */
	private void repositionPicture(ClassicLayoutTile tile, float scaleX, float scaleY) {
		float tw = (tile.getBounds().right - tile.getBounds().left) * scaleX;
		float th = (tile.getBounds().bottom - tile.getBounds().top) * scaleY;
		
		float zoomFactor = tile.origZoom;
		
		float ox = 0;
		float oy = 0;
		
		float diffOldX = 0;
		float diffOldY = 0;
		
		float diffX = 0;
		float diffY = 0;
		
		float oldZoom = tile.origZoom;
		
		ox = tile.origOffsetX;
		oy = tile.origOffsetY;
		
		if (th > tile.getWorkPictureHeight() * zoomFactor) {
			zoomFactor = th / tile.getWorkPictureHeight();
			
			diffOldX = tile.getWorkPictureWidth() * oldZoom;
			
			oldZoom = zoomFactor;
			
			diffX = tile.getWorkPictureWidth() * zoomFactor;

			ox -= (diffX - diffOldX) / 2.f;
			oy = 0;
		}
		
		// Checked after the height case using the possibly raised zoom, so the final zoom covers
		// both dimensions; this branch centres vertically around the original offset instead.
		if (tw > tile.getWorkPictureWidth() * zoomFactor) {
			zoomFactor = tw / tile.getWorkPictureWidth();
			
			diffOldY = tile.getWorkPictureHeight() * oldZoom;

			diffY = tile.getWorkPictureHeight() * zoomFactor;

			oy = tile.origOffsetY - (diffY - diffOldY) / 2.f;
			ox = 0;
		}
		
		// Compensates for how far the top edge moved since the snapshot, so the picture stays put
		// on screen. Example: top moves down 0.05 with scaleY 1000, so the offset drops by 50 px.
		float newOy = oy - (tile.getBounds().top - tile.origBounds.top) * scaleY;
		
		// A positive offset would leave an empty strip at the tile's top.
		if (newOy > 0.f) {
			newOy = 0.f;
		}
		
		// Keeps the picture's bottom at or below the tile's bottom. Example: th 300 and scaled
		// height 400 give newOy no lower than -100.
		if (th - newOy > tile.getWorkPictureHeight() * zoomFactor) {
			newOy = th - tile.getWorkPictureHeight() * zoomFactor;
		}

		float newOx = ox - (tile.getBounds().left - tile.origBounds.left) * scaleX;
		
		if (newOx > 0.f) {
			newOx = 0.f;
		}
		
		if (tw - newOx > tile.getWorkPictureWidth() * zoomFactor) {
			newOx = tw - tile.getWorkPictureWidth() * zoomFactor;
		}

		tile.setZoom(zoomFactor);
		
		tile.setOffsets(newOx, newOy);
	}

	/**
	 * Clamps to [0.1, 0.9], then keeps a 0.1 gap from each parallel line sharing conn1 or conn2.
	 * Example: line at 0.3, neighbour at 0.5, requested 0.45 becomes 0.4.
	 */
	private float checkLineMotion(ClassicLayoutLine line, float position) {
		if (position < LINES_MIN_DISTANCE) position = LINES_MIN_DISTANCE;
		if (position > 1.f - LINES_MIN_DISTANCE) position = 1.f - LINES_MIN_DISTANCE;
		
		for(ClassicLayoutLine l : layout.getLines()) {
			if (line.getId() == l.getId()) continue;
			
			if (line.getRule() == l.getRule()) {
				if (line.getConn1() == l.getConn1() ||
					line.getConn2() == l.getConn2()) {
					if (ClassicLayoutLine.DIRC_HORIZONTAL == line.getRule()) {
						// The side is decided from the line's current position, so a drag can
						// never push it past a neighbour.
						if (line.getFirstPoint().y < l.getFirstPoint().y) {
							if (position < l.getFirstPoint().y - LINES_MIN_DISTANCE) continue;
							position = l.getFirstPoint().y - LINES_MIN_DISTANCE;
						} else {
							if (position > l.getFirstPoint().y + LINES_MIN_DISTANCE) continue;
							position = l.getFirstPoint().y + LINES_MIN_DISTANCE;
						}
					} else {
						if (line.getFirstPoint().x < l.getFirstPoint().x) {
							if (position < l.getFirstPoint().x - LINES_MIN_DISTANCE) continue;
							position = l.getFirstPoint().x - LINES_MIN_DISTANCE;
						} else {
							if (position > l.getFirstPoint().x + LINES_MIN_DISTANCE) continue;
							position = l.getFirstPoint().x + LINES_MIN_DISTANCE;
						}
					}
				}
			}
		}
		
		return position;
	}

	/**
	 * A bound line attaches its first point to the subject when conn1 matches, or its last point
	 * when conn2 matches; that end follows the subject's position.
	 */
	private void moveBoundLines(ClassicLayoutLine subject) {
		for(ClassicLayoutLine line : subject.getBoundLines()) {
			PointF subjectPoint;
			
			if (line.getConn1() == subject.getId()) {
				subjectPoint = line.getFirstPoint();
			} else if (line.getConn2() == subject.getId()) {
				subjectPoint = line.getLastPoint();
			} else {
				// On an inconsistent connection the remaining bound lines are left unmoved.
				Log.e("LAYOUT", "Internal error: Bound line does not have proper connection");
				return;
			}
			
			if (ClassicLayoutLine.DIRC_HORIZONTAL == subject.getRule()) {
				subjectPoint.y = subject.getFirstPoint().y;
			} else {
				subjectPoint.x = subject.getFirstPoint().x;
			}
		}
	}

	/**
	 * origDataUsage counts active drags touching a tile. The snapshot is taken only at zero, so
	 * two fingers dragging two edges of one tile share the first baseline.
	 */
	private void backupTilesTransformations(ClassicLayoutLine subjectLine) {
		for(ClassicLayoutTile tile : layout.getTiles()) {
			boolean tileAffected;
			
			if (ClassicLayoutLine.DIRC_HORIZONTAL == subjectLine.getRule()) {
				tileAffected = tile.getTopLine() == subjectLine.getId() || tile.getBottomLine() == subjectLine.getId();
			} else {
				tileAffected = tile.getLeftLine() == subjectLine.getId() || tile.getRightLine() == subjectLine.getId();
			}
			
			if (tileAffected) {
				if (tile.origDataUsage == 0) {
					tile.origBounds.set(tile.getBounds());
					tile.origOffsetX = tile.getXOffset();
					tile.origOffsetY = tile.getYOffset();
					tile.origZoom = tile.getZoom();
				}
				tile.origDataUsage++;
			}
		}
	}

	/**
	 * Only decrements the count; the stored values remain and are overwritten at the next down
	 * that finds the count at zero.
	 */
	private void releaseTilesTransformationsBackups(ClassicLayoutLine subjectLine) {
		for(ClassicLayoutTile tile : layout.getTiles()) {
			boolean tileAffected;
			
			if (ClassicLayoutLine.DIRC_HORIZONTAL == subjectLine.getRule()) {
				tileAffected = tile.getTopLine() == subjectLine.getId() || tile.getBottomLine() == subjectLine.getId();
			} else {
				tileAffected = tile.getLeftLine() == subjectLine.getId() || tile.getRightLine() == subjectLine.getId();
			}
			
			if (tileAffected) {
				tile.origDataUsage--;

				if (tile.origDataUsage < 0) {
					Log.e("FATAL", "Negative tile transformation backup reference count");
				}
			}
		}
	}

	/**
	 * First rejects points outside the segment's bounding box widened by maxDistance. It then
	 * accepts if the perpendicular distance to the line through p1 and p2 is under 2 *
	 * maxDistance. Example: frameWidthPx 4 gives a margin of 14 px and a distance limit of 28 px.
	 */
	private boolean pointBelongsToLine(PointF p1, PointF p2, PointF ptest) {
		float maxDistance = frameWidthPx * 3.5f;
		
		if (ptest.x < p1.x - maxDistance && ptest.x < p2.x - maxDistance) {
			return false;
		}
		
		if (ptest.x > p1.x + maxDistance && ptest.x > p2.x + maxDistance) {
			return false;
		}

		if (ptest.y < p1.y - maxDistance && ptest.y < p2.y - maxDistance) {
			return false;
		}

		if (ptest.y > p1.y + maxDistance && ptest.y > p2.y + maxDistance) {
			return false;
		}

		float d = (float) Math.sqrt( (p2.x - p1.x) * (p2.x - p1.x) + (p2.y - p1.y) * (p2.y - p1.y) );
		
		// Distance from ptest to the infinite line: the absolute cross product divided by the
		// segment length d.
		float dist = Math.abs((p1.y - p2.y)*ptest.x + (p2.x - p1.x)*ptest.y + (p1.x*p2.y - p2.x*p1.y)) / d;

		if (dist < maxDistance * 2.f) return true;
		
		return false;
	}

}

/*
 * Pans an image inside a rectangular viewport. scrollX and scrollY are target offsets of the
 * image's top-left corner within the view, kept between 0 and minus the overflow on each axis.
 * drawX and drawY are what paint uses: key scrolls and flings move only the target and animate
 * eases the drawn position toward it, while dragging moves both together. On an axis where the
 * image fits, setViewport centres it and every scroll on that axis is ignored. The view size is
 * zero until setViewport runs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageScroller {
	public int scrollX = 0;
	public int scrollY = 0;
	public int drawX = 0;
	public int drawY = 0;
	public int viewX = 0;
	public int viewY = 0;
	private int viewWidth = 0;
	private int viewHeight = 0;
	private int dragStartX = 0;
	private int dragStartY = 0;
	private Image image = null;
	private boolean dragging = false;
	private boolean fitsHorizontally = false;
	private boolean fitsVertically = false;

	public ImageScroller(Image img) {
		this.image = img;
	}

	/**
	 * When the origin moves, the target is shifted by the old origin minus the new one, keeping
	 * the image at the same screen spot, and then clamped. Example: viewX going from 10 to 30 with
	 * scrollX -50 gives -70. drawX is not changed, so animate eases toward the new target. An axis
	 * that fits is centred instead: view 240 and image 200 give 20.
	 */
	public final void setViewport(int newViewX, int newViewY, int newWidth, int newHeight) {
		if(this.image.getWidth() <= newWidth) {
			this.drawX = this.scrollX = newWidth - this.image.getWidth() >> 1;
			this.fitsHorizontally = true;
		} else {
			this.scrollX = this.scrollX + this.viewX - newViewX;
			if(this.scrollX > 0) {
				this.scrollX = 0;
			}

			if(this.scrollX < -(this.image.getWidth() - newWidth)) {
				this.scrollX = -(this.image.getWidth() - newWidth);
			}

			this.fitsHorizontally = false;
		}

		if(this.image.getHeight() <= newHeight) {
			this.drawY = this.scrollY = newHeight - this.image.getHeight() >> 1;
			this.fitsVertically = true;
		} else {
			this.scrollY = this.scrollY + this.viewY - newViewY;
			if(this.scrollY > 0) {
				this.scrollY = 0;
			}

			if(this.scrollY < -(this.image.getHeight() - newHeight)) {
				this.scrollY = -(this.image.getHeight() - newHeight);
			}

			this.fitsVertically = false;
		}

		this.viewX = newViewX;
		this.viewY = newViewY;
		this.viewWidth = newWidth;
		this.viewHeight = newHeight;
	}

	/**
	 * Each key step moves the target 25 px, and animate brings the drawn image along. Raising
	 * scrollX toward 0 shows more of the image's left side.
	 */
	public final void scrollLeft() {
		if(this.fitsHorizontally) {
			return;
		} else {
			this.scrollX += 25;
			if(this.scrollX > 0) {
				this.scrollX = 0;
			}

		}
	}

	public final void scrollRight() {
		if(this.fitsHorizontally) {
			return;
		} else {
			this.scrollX -= 25;
			if(this.scrollX < -(this.image.getWidth() - this.viewWidth)) {
				this.scrollX = -(this.image.getWidth() - this.viewWidth);
			}

		}
	}

	public final void scrollUp() {
		if(this.fitsVertically) {
			return;
		} else {
			this.scrollY += 25;
			if(this.scrollY > 0) {
				this.scrollY = 0;
			}

		}
	}

	public final void scrollDown() {
		if(this.fitsVertically) {
			return;
		} else {
			this.scrollY -= 25;
			if(this.scrollY < -(this.image.getHeight() - this.viewHeight)) {
				this.scrollY = -(this.image.getHeight() - this.viewHeight);
			}

		}
	}

	/**
	 * Each call closes half the gap plus one pixel, rounded down, so the step never overshoots and
	 * always lands exactly on the target. Example: drawX 0 with target -100 goes -51, -76, -89,
	 * -95, -98, -100.
	 */
	public final void animate() {
		if(!this.fitsHorizontally) {
			if(this.drawX < this.scrollX) {
				this.drawX += this.scrollX - this.drawX + 2 >> 1;
			} else if(this.drawX > this.scrollX) {
				this.drawX -= this.drawX - this.scrollX + 2 >> 1;
			}
		}

		if(!this.fitsVertically) {
			if(this.drawY < this.scrollY) {
				this.drawY += this.scrollY - this.drawY + 2 >> 1;
			} else {
				if(this.drawY <= this.scrollY) {
					return;
				}

				this.drawY -= this.drawY - this.scrollY + 2 >> 1;
			}
		}

	}

	/**
	 * A drag starts when the press is inside the viewport, or anywhere when the image fits on both
	 * axes. Setting the target to the drawn position stops any easing in progress, so the drag
	 * continues from what is on screen.
	 */
	public final void pointerPressed(int x, int y) {
		this.dragging = this.fitsHorizontally && this.fitsVertically || x >= this.viewX && x <= this.viewX + this.viewWidth && y >= this.viewY && y <= this.viewY + this.viewHeight;
		if(!this.dragging) {
			return;
		}

		this.dragStartX = x;
		this.dragStartY = y;
		this.scrollX = this.drawX;
		this.scrollY = this.drawY;
	}

	public final void pointerReleased(int x, int y, int duration, int startX, int startY) {
		// duration must be non-zero because it is a divisor below.
		if(this.dragging && duration != 0) {
			final int dragDx = x - startX;
			final int dragDy = y - startY;
			// A press shorter than 250 ms with more than 1 px of movement flings the target by the
			// movement times 500/duration, then clamps it. Example: duration 100 and dx 20 move it
			// 100 px.
			if(duration < 250 && (Math.abs(dragDx) > 1 || Math.abs(dragDy) > 1)) {
				System.out.println((new StringBuffer()).append("-----------Drag=").append(duration).append(" dx=").append(dragDx).append(" dy=").append(dragDy).toString());
				// Integer division: durations from 167 to 249 ms all give 2, and 1 ms gives 500.
				// The fling starts from scrollX, which pointerDragged kept equal to drawX.
				final int scale = 500 / duration;
				if(!this.fitsHorizontally) {
					if((this.scrollX = this.scrollX + (x - startX) * scale) > 0) {
						this.scrollX = 0;
					} else if(this.scrollX < -(this.image.getWidth() - this.viewWidth)) {
						this.scrollX = -(this.image.getWidth() - this.viewWidth);
					}
				}

				if (!this.fitsVertically) {
					if((this.scrollY = this.scrollY + (y - startY) * scale) > 0) {
						this.scrollY = 0;
					} else if(this.scrollY < -(this.image.getHeight() - this.viewHeight)) {
						this.scrollY = -(this.image.getHeight() - this.viewHeight);
					}
				}
			}

		} else {
			return;
		}
	}

	/**
	 * Applies the movement since the previous event to the target and copies it to the drawn
	 * position at once, so the image follows the pointer without easing. The reference point then
	 * moves to this event.
	 */
	public final void pointerDragged(int x, int y) {
		if(!this.dragging) {
			return;
		}

		if(!this.fitsHorizontally) {
			if((this.scrollX = this.scrollX + (x - this.dragStartX)) > 0) {
				this.scrollX = 0;
			} else if(this.scrollX < -(this.image.getWidth() - this.viewWidth)) {
				this.scrollX = -(this.image.getWidth() - this.viewWidth);
			}

			this.drawX = this.scrollX;
		}

		if(!this.fitsVertically) {
			if((this.scrollY = this.scrollY + (y - this.dragStartY)) > 0) {
				this.scrollY = 0;
			} else if(this.scrollY < -(this.image.getHeight() - this.viewHeight)) {
				this.scrollY = -(this.image.getHeight() - this.viewHeight);
			}

			this.drawY = this.scrollY;
		}

		this.dragStartX = x;
		this.dragStartY = y;
	}

	/**
	 * The clip stays set to the viewport after return. Anchor 20 is TOP|LEFT, so the image's
	 * corner sits at the viewport origin plus the drawn offset.
	 */
	public final void paint(Graphics g) {
		g.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
		if(this.image != null) {
			g.drawImage(this.image, this.drawX + this.viewX, this.drawY + this.viewY, 20);
		}

	}
}

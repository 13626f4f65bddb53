/*
 * Shows the latest camera frame on a fixed-size canvas and, once a controller is attached, lets
 * the user click a point on it to request a move. Frames arrive through the Observer update, are
 * scaled to the canvas and redrawn on the JavaFX thread, while a separate small ImageView receives
 * the unscaled frame for other views. Press, drag and release share the mouse field: press sets
 * it, drag moves it within the canvas, and release sends it to the controller in 1280x960
 * coordinates and clears it. repaint draws the frame, then a crosshair and alignment boxes around
 * either the pending click or the canvas centre.
 */
package view.chipAlignment;

import controller.chipAlignment.ChipAlignmentControllerInterface;

import enums.AlignmentMode;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Observable;
import java.util.Observer;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class CameraImageView extends VBox implements Observer {

	private final Canvas canvas;
	private final int canvasWidth;
	private final int canvasHeight;

	private java.awt.image.BufferedImage image;
	private Image FXImage;

	private MousePoint mouse;
	private boolean drawBox;
	private boolean drawXYBox;

	private ImageView mImageView;

	private boolean clickToMove = false;

	/**
	 * Settings views get a 395x250 canvas; all others get 640x480.
	 */
	public CameraImageView(boolean isSettingsView) {

		this.setStyle("-fx-background-color:#eeeeee; -fx-border-color : black; -fx-border-width: 0 1 1 0");
		if (isSettingsView) {
			this.canvasWidth = 395;
			this.canvasHeight = 250;
		} else {
			this.canvasWidth = 640;
			this.canvasHeight = 480;
		}
		this.setPrefWidth(this.canvasWidth);
		this.setPrefHeight(this.canvasHeight);

		mImageView = new ImageView();
		mImageView.setFitHeight(176);
		mImageView.setFitWidth(235.4);
		canvas = new Canvas();
		canvas.setWidth(canvasWidth);
		canvas.setHeight(canvasHeight);
		this.getChildren().add(canvas);

		this.repaint();

		canvas.setOnMouseDragged(e -> {
			if (mouse != null) {
				// Clamps the point one pixel inside the canvas, so on a 640-wide canvas X stays
				// between 1 and 638. Drags act only after a press has set mouse.
				mouse.X = Math.max(1, Math.min(canvasWidth - 2, e.getX()));
				mouse.Y = Math.max(1, Math.min(canvasHeight - 2, e.getY()));

				repaint();
			}
		});
	}

	/**
	 * Draws the whole source image stretched into a width by height ARGB image with bilinear
	 * filtering; note that height comes before width in the parameters.
	 */
	private static BufferedImage resize(BufferedImage img, int height, int width) {
		final BufferedImage resized = BufferedImageFactory.getInstance().buildBufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g2d = resized.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2d.drawImage(img, 0, 0, width, height, 0, 0, img.getWidth(), img.getHeight(), null);
		g2d.dispose();

		return resized;
	}

	public void setDrawXYBox(boolean value) {
		drawXYBox = value;
	}

	public void addController(ChipAlignmentControllerInterface control) {
		// Turns on the crosshair and boxes in repaint; without a controller the canvas shows only
		// the frame.
		clickToMove = true;
		canvas.setOnMousePressed(e -> {
			if (e.getButton() != MouseButton.MIDDLE) {
				mouse = new MousePoint();
				mouse.X = e.getX();
				mouse.Y = e.getY();
				repaint();
			}
		});

		canvas.setOnMouseReleased(e -> {

			if (e.getButton() == MouseButton.MIDDLE) {
				// The middle button only toggles the overlay boxes and never sends a move.
				drawBox = !drawBox;
			} else if (mouse != null && FXImage != null) {
				// Scales canvas coordinates to a 1280x960 frame; the drawn image has the canvas
				// size, so on 640x480 a release at (320, 240) sends (640, 480). Clearing mouse
				// afterwards returns the crosshair to the centre.
				control.cameraImageViewMouseRelease((int) (mouse.X * 1280 / FXImage.getWidth()),
						(int) (mouse.Y * 960 / FXImage.getHeight()));
				mouse = null;
			}

			repaint();

		});

	}

	/**
	 * Redraws everything from scratch on each call, so the overlay follows the mouse without
	 * leaving old strokes behind.
	 */
	public void repaint() {

		GraphicsContext gc = this.canvas.getGraphicsContext2D();

		gc.clearRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
		if (FXImage != null) {
			gc.drawImage(FXImage, 0, 0);
		}
		gc.setStroke(Color.rgb(255, 0, 0, 1.0));

		double drawx = this.canvas.getWidth() / 2;
		double drawy = this.canvas.getHeight() / 2;

		if (mouse != null) {
			drawx = mouse.X;
			drawy = mouse.Y;

		}

		if (clickToMove) {

			gc.strokeLine(drawx, 0, drawx, this.canvas.getHeight());
			gc.strokeLine(0, drawy, this.canvas.getWidth(), drawy);
			if (drawBox) {

				gc.setStroke(Color.rgb(0, 255, 0, 1.0));
				final int height = 181;
				final int width = 241;
				// Box positions use integer halving, so the 241-wide box starts 120 pixels left of
				// the crosshair.
				gc.strokeRect(drawx - width / 2, drawy - height / 2, width, height);

				gc.setStroke(Color.rgb(0, 255, 255, 1.0));
				final int height2 = 181;
				final int width2 = 301;
				gc.strokeRect(drawx - width2 / 2, drawy - height2 / 2, width2, height2);

				gc.setStroke(Color.rgb(255, 0, 255, 1.0));
				final int width3 = 100;
				final int height3 = 75;
				gc.strokeRect(drawx - width3 / 2, drawy - height3 / 2, width3, height3);

			}
			// COC and bubble modes always show the larger XY box
			final AlignmentMode alignmentMode = ChipAlignmentGUI.getController().getModel().getAlignMode();
			if (alignmentMode == AlignmentMode.COC || alignmentMode == AlignmentMode.BUBBLE) {
				gc.setStroke(Color.rgb(255, 0, 0, 1.0));
				final int xyBoxWidth = 150;
				gc.strokeRect(drawx - xyBoxWidth / 2, drawy - xyBoxWidth / 2, xyBoxWidth, xyBoxWidth);
			} else if( drawXYBox ) {
				gc.setStroke(Color.rgb(255, 0, 0, 1.0));
				final int xyBoxWidth = 75;
				gc.strokeRect(drawx - xyBoxWidth / 2, drawy - xyBoxWidth / 2, xyBoxWidth, xyBoxWidth);
			}
		}

	}

	@Override
	public void update(Observable o, Object arg) {

		// Other argument types are ignored. Scaling and conversion happen on the caller's thread;
		// only the repaint is queued to the JavaFX thread.
		if (arg instanceof BufferedImage) {
			image = (BufferedImage) arg;
			BufferedImage tempImage = resize(image, canvasHeight, canvasWidth);
			FXImage = SwingFXUtils.toFXImage(tempImage, null);

			if (mImageView != null) {

				this.setImage(image);

			} else {

				mImageView = new ImageView();
				this.setImage(image);
			}

			Platform.runLater(() -> {
				repaint();
			});

		}
	}

	public ImageView getImageView() {
		return mImageView;
	}

	/**
	 * Converts on the calling thread and sets the view's image later on the JavaFX thread.
	 */
	public void setImage(BufferedImage bImage) {
		final Image i = SwingFXUtils.toFXImage(bImage, null);
		Platform.runLater(() -> {
			mImageView.setImage(i);
		});
		
	}

	/**
	 * Pending click point in canvas coordinates, set on press and moved by drags.
	 */
	private class MousePoint {

		public double X = 0.0;
		public double Y = 0.0;

		public MousePoint() {
		}
	}

}

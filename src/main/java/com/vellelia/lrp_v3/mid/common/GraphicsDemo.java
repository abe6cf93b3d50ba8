/*
 * Opens a 1000x600 window centred on screen and paints a fixed set of red, blue and green shapes,
 * a line of text and an image with plain Graphics calls; closing the window ends the program.
 */
package com.vellelia.lrp_v3.mid.common;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.JFrame;

/**
 *            对象都需要有一个画布，这个画布称为 Graphics。 Java把这个画布封装成了Graphics这个类。
 * 
 *            组件的绘图区域坐标以左上角为参考点，向右为 X 轴的正方向，并且单位是像素。
 *
 */
public class GraphicsDemo extends JFrame {

	private static final long serialVersionUID = 1L;

	public GraphicsDemo() {
		setSize(1000, 600);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setLocationRelativeTo(null);
	}

	@Override
	public void paint(Graphics g) {
		/** 绘图部分 **/
		g.setColor(Color.RED);
		g.drawLine(5, 5, 20, 100);
		// The start and end points are the same, so this draws at most a single point.
		g.drawLine(20, 20, 20, 20);

		g.drawRect(30, 5, 100, 100);
		g.fillRect(140, 5, 100, 100);

		g.drawRoundRect(250, 5, 100, 100, 30, 30);
		g.fillRoundRect(360, 5, 100, 100, 40, 40);

		g.draw3DRect(5, 110, 100, 100, false);
		g.fill3DRect(110, 110, 100, 100, true);

		g.drawOval(220, 110, 100, 50);
		g.fillOval(330, 110, 30, 90);

		g.drawArc(5, 220, 100, 100, 30, 150);
		g.fillArc(110, 220, 100, 100, 70, 220);

		int px[] = { 210, 220, 270, 250, 240 };
		int py[] = { 220, 250, 300, 270, 220 };
		g.drawPolygon(px, py, px.length);

		int px1[] = { 310, 320, 370, 400, 340 };
		int py1[] = { 220, 250, 300, 270, 220 };
		// The point count comes from px, which has the same length (5) as px1.
		g.fillPolygon(px1, py1, px.length);

		g.setColor(Color.BLUE);
		g.fillOval(5, 330, 100, 100);
		g.clearRect(30, 350, 30, 60);

		// The two clips intersect to x 150–190 and y 400–440. The 100x100 fill at 110,330
		// therefore shows only as that 40x40 square. setClip(null) then removes clipping for the
		// green text.
		g.clipRect(130, 380, 60, 60);
		g.clipRect(150, 400, 50, 50);
		g.fillRect(110, 330, 100, 100);
		g.setClip(null);

		g.setColor(Color.GREEN);
		g.setFont(new Font("楷体", Font.BOLD, 20));
		g.drawString("使用画笔绘制的字符串内容", 220, 345);

		// The image loads asynchronously from a path relative to the working directory. Passing
		// this as the observer lets the frame repaint once the image has arrived.
		Image img = Toolkit.getDefaultToolkit().getImage("img/monster.gif");
		g.drawImage(img, 510, 5, 200, 200, Color.LIGHT_GRAY, this);
		// Copies the region from 0,0 to 500,500, shifted 505 right and 205 down, which duplicates
		// everything painted so far.
		g.copyArea(0, 0, 500, 500, 505, 205);
	}

	public static void main(String[] args) {
		GraphicsDemo demo = new GraphicsDemo();
		demo.setVisible(true);
	}
}

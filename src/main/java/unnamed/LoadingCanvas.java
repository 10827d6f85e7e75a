/*
 * Progress screen shown while connecting. setStage picks one of nine messages. A background thread
 * started by startAnimation cycles eight icon frames every 200 ms, repaints, raises timeout errors
 * and finishes a requested sign-out. The thread stops by itself once another screen is current,
 * and only stage 0 offers a cancel command, which returns to the login form.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pica.Pica;

public final class LoadingCanvas extends Canvas implements Runnable, CommandListener {
	private boolean running;
	private int frame;
	private int stage;

	public boolean exiting;
	
	private String message = "";

	private Command cancelCommand;
	
	private Displayable returnScreen;
	
	public LoadingCanvas() {
		try {
			cancelCommand = new Command(Pica.strings[1], Command.BACK, 0); 
			// Fills the shared screen size that other screens use for layout.
			Pica.width = getWidth();
			Pica.height = getHeight();
			updateStage();
		} catch (Exception e) {
		}
	}
	
	public final void startAnimation() {
		running = true;
		new Thread(this).start();
	}
	
	/**
	 * Stages 0 to 8 map to strings 61 to 69, and each one resets exiting and the animation frame.
	 * The cancel command is removed first and only stage 0 adds it back, so cancelling is possible
	 * only in the first stage.
	 */
	private void updateStage() throws Exception {
		exiting = false;

		frame = 0;
		
		switch (stage) {
			case 0:
				message = Pica.strings[61];

				if (cancelCommand != null) {
					removeCommand(cancelCommand);
				}

				addCommand(cancelCommand);
				setCommandListener(this);

				break;
			case 1:
				message = Pica.strings[62];
				
				if (cancelCommand != null) {
					removeCommand(cancelCommand);
				}
				
				break;
			case 2:
				message = Pica.strings[63];
				
				if (cancelCommand != null) {
					removeCommand(cancelCommand);
				}

				break;
			case 3:
				message = Pica.strings[64];
				
				if (cancelCommand != null) {
					removeCommand(cancelCommand);
				}
				
				break;
			case 4:
				message = Pica.strings[65];
				
				if (cancelCommand != null) {
					removeCommand(cancelCommand);
				}
				
				break;
			case 5:
				message = Pica.strings[66];
				
				if (cancelCommand != null) {
					removeCommand(cancelCommand);
				}
				
				break;
			case 6:
				message = Pica.strings[67];
				
				if (cancelCommand != null) {
					removeCommand(cancelCommand);
				}
				
				break;
			case 7:
				message = Pica.strings[68];
				
				if (cancelCommand != null) {
					removeCommand(cancelCommand);
				}
				
				break;
			case 8:
				message = Pica.strings[69];
				
				if (cancelCommand != null) {
					removeCommand(cancelCommand);
				}
				
				break;
		}
	}
	
	public final void setStage(int stage, Displayable returnScreen) {
		this.stage = stage;
		this.returnScreen = returnScreen;
		
		try {
			updateStage();
		} catch (Exception e) {
		}
	}
	
	public final void run() {
		int counter = 0;

		while (running) {
			counter++;

			// After 400 passes of about 200 ms each, roughly 80 seconds, a timeout error is shown;
			// in stage 0 finishLogout is also called with false.
			if (counter > 400) {
				if (stage == 0) {
					Pica.showError(Pica.strings[70], returnScreen); 
					try { Pica.connection.finishLogout(false); } catch (Exception ee) {}
				} else {
					Pica.showError(Pica.strings[71], returnScreen); 
				}
			}

			try {
				Thread.sleep(200);
			} catch (Exception e) {
			}
			
			frame++;
			
			if (frame > 7) {
				frame = 0;
			}

			if (Pica.display.getCurrent() instanceof LoadingCanvas) {		
				// In mode 16, sign-out completes by stopping the connection thread and destroying
				// the midlet once no requests are pending and it is disconnecting. In other modes,
				// a pending error during sign-out shows an info alert over the login form and
				// finishes the logout.
				if (Pica.mode == 16) {
					if (Pica.signOutRequested && 
						Pica.connection.pendingRequests.isEmpty() && 
						Pica.connection.disconnecting) {
						try {
							Pica.connection.stopRequested = true;
							Pica.instance.notifyDestroyed();
						} catch (Exception e) {
						}
					}
				} else {
					if (Pica.signOutRequested && Pica.pendingError) {
						Pica.showInfo(Pica.strings[72], 3000, Pica.mainScreen); 
							
							try {
								Pica.connection.finishLogout(true);
							} catch (Exception ee) {}				
					}
				}
			} else {	
				running = false;
			}
			
			repaint();
		}
	}
	
	public final void paint(Graphics g) {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, Pica.width, Pica.height);

		g.setColor(0, 0, 0);
		g.setFont(Pica.font);
		
		Image image;
		
		if (Pica.font.stringWidth(message) > Pica.width) {
			// wrap the message character by character
			char[] stk = message.toCharArray();
			int x = 5;
			int y = 10;
			int h = Pica.font.getHeight() + 1;
			
			g.setColor(0, 0, 0);
			
			for (int i = 0; i < message.length(); i++) {
				int w = Pica.font.charWidth(stk[i]);
				
				if (x + w >= Pica.width - 5) {
					x = 5;
					y += h;
				}
				
				g.drawChar(stk[i], x, y, Graphics.LEFT | Graphics.TOP); 
				x += w;
			}

		} else {
			g.drawString(message, Pica.width / 2, 10, Graphics.HCENTER | Graphics.TOP); 
		}
		
		image = Pica.icons[frame];
		// Centres the current frame horizontally and 10 pixels above the vertical centre.
		g.drawImage(image, (Pica.width - image.getWidth()) >> 1, 
					((Pica.height - image.getHeight()) >> 1) - 10, 0);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == cancelCommand) {
			Pica.exitRequested = true;
			
			Pica.display.setCurrent(Pica.mainScreen);

			// Outside mode 16 the session is reset as a logoff; in mode 16 only the screen
			// changes.
			if (Pica.mode != 16) {
				Pica.resetSession(true);
			}

		}
	}
}

/*
 * Wraps an Image with an optional source rectangle, loads PNG images with an optional palette
 * recolor, and holds the static MIDI players for music. A recolor edits the palette bytes in place
 * before Image.createImage and recomputes that chunk's CRC with crcUpdate. loadPlayers must fill
 * players first, and playTrack, replayTrack and unloadTrack then share currentPlayer and
 * currentTrack.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Sprite {
	public Image image;
	public int offsetX, offsetY;
	public int width, height;
	private boolean clipped;

	// music players
	public static Player[] players;
	public static Player currentPlayer;
	public static int currentTrack = -1;

	/**
	 * Shares the source image and shows only the width-by-height area at (x, y) within it, through
	 * the clip in draw.
	 */
	public Sprite(Sprite sprite, int x, int y, int width, int height, boolean bool) {
		image = sprite.image;
		this.width = width;
		this.height = height;
		offsetX = x;
		offsetY = y;
		clipped = true;
	}

	public Sprite(String file) throws Exception {
		byte[] buffer = Util.readBytes(file);
		image = Image.createImage(buffer, 0, buffer.length);
		width = image.getWidth();
		height = image.getHeight();
		clipped = false;
	}


	public Sprite(String file, int code, boolean bool) throws Exception {
		
		byte[] buffer;
		
		buffer = Util.readBytes(file);
		
		// Code 0 skips recoloring, so the bytes load as stored.
		if(code != 0) {
			recolorPalette(buffer, code, !bool);
		}

		image = Image.createImage(buffer, 0, buffer.length);
		width = image.getWidth();
		height = image.getHeight();
		clipped = false;
	}
	
	/**
	 * Rewrites the palette (the chunk right after IHDR) in place and recomputes that chunk's CRC,
	 * so Image.createImage still accepts the bytes.
	 */
	public static final void recolorPalette(byte[] b, int code, boolean bool) {
		
		try {
			
			//  PNG data length
			int datalen = (b[33] & 0xFF) << 24 |
					(b[34] & 0xFF) << 16 |
					(b[35] & 0xFF) << 8 |
					(b[36] & 0xFF);
			
			// start the crc over the chunk type bytes
			int crc = 0xFFFFFFFF;
            for (int i = 0; i < 4; i++)
                crc = crcUpdate(b[37 + i], crc);
			
            // Maps any code onto a valid index into GameView.channelOrders; a negative code gives a
            // negative index and ends in the catch.
            code = code % GameView.channelOrders.length;
			 
            int pos;
            int color;
            
            
			// Palette entries are 3-byte RGB triples; a length of 48 gives 16 entries at pos 41,
			// 44, up to 86, and the CRC then goes at bytes 89 to 92.
			for (pos = 41; pos < (41 + datalen); pos += 3) {
				// color filter
                int red = b[pos] & 0xFF;
				int green = b[pos + 1] & 0xFF;
				
				color = 0;
				
				// Only entries with red or green at most 187 are recolored, and entries bright in
				// both stay as they are.
				if(red <= 187 || green <= 187) {
			
				 	// All three source bytes are read before any is written, so the new triple is
				 	// built from the entry's original values.
				 	byte newRed = b[pos + GameView.channelOrders[code][0]];
					byte newGreen = b[pos + GameView.channelOrders[code][1]];
					byte newBlue = b[pos + GameView.channelOrders[code][2]];
					
					b[pos] = newRed;
					b[pos + 1] = newGreen;
					b[pos + 2] = newBlue;
				}
				
				// update the crc
				crc = crcUpdate(b[pos], crc);
				crc = crcUpdate(b[pos + 1], crc);
				crc = crcUpdate(b[pos + 2], crc);
			}
			
			// save the XOR'ed CRC
			crc = ~crc;
			pos = 41 + datalen;
			b[pos] = (byte) (crc >> 24);
			b[pos + 1] = (byte) (crc >> 16);
			b[pos + 2] = (byte) (crc >> 8);
			b[pos + 3] = (byte) (crc);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Feeds one byte into a bitwise CRC-32 with the reflected polynomial 0xedb88320; callers start
	 * from 0xFFFFFFFF and invert at the end.
	 */
	public static final int crcUpdate(byte b, int crc) {

		crc ^= (b & 0xFF);
		for (int i = 0; i < 8; i++) {
			if ((crc & 0x01) != 0)
				crc = (crc >>> 1) ^ 0xedb88320;
			else
				crc = crc >>> 1;
		}
		return crc;
	}
	
	public final void draw(Graphics g, int x, int y) {
        if (clipped) {
        	
			// save old clip
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			
			// clip to rect
			g.clipRect(x, y, Math.min(x + width, clipX + clipWidth) - x, Math
					.min(y + height, clipY + clipHeight)
					- y);
			
			// draw image
			g.drawImage(image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
			
			// reset clip
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		} else {
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	
	 public static final void loadPlayers() {

	        try {

	            // try to load the MIDIs
	            Util.openPack("/1");
	            players = new Player[7];
	            for (int i = 0; i < players.length; i++) {
	                try {
	                    // Reads "0.mid" to "6.mid" after Util.openPack, and a track that fails
	                    // stays null, so playTrack skips it.
	                    players[i] = Manager.createPlayer(new ByteArrayInputStream(Util.readBytes("" + i + ".mid")),
	                            "audio/midi");
	                    players[i].realize();
	                    players[i].prefetch();
	                } catch (Exception ex) {
	                }
	            }

	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }

	    }

	 public static final void playTrack(int id, boolean loop) {

	        try {

	            // A loop count of -1 makes the player repeat until it is stopped.
	            int loopCount = loop ? -1 : 1;

	            if (id < 0 || id >= players.length)
	                return;
	            if (players[id] == null)
	                return;            

	            // The track is recorded before the sound check, so replayTrack can start it later
	            // once music is on.
	            Sprite.currentTrack = id;
	            
	            // music is disabled, return
	            if (!Util.soundOn[0])
	                return;

	            if (currentPlayer != null)
	                currentPlayer.stop();

	            currentPlayer = players[id];
	            currentPlayer.setLoopCount(loopCount);
	            currentPlayer.start();
	            
	            GameView.handleState(6, 0, 0);
	            
	            
	        } catch (Throwable t) {
	        }

	    }

	    /**
	     * Restarts the remembered track, always looping, and does nothing after unloadTrack has
	     * cleared it with forget.
	     */
	    public static final void replayTrack(int type) {

	        if (Sprite.currentTrack != -1)
	            Sprite.playTrack(Sprite.currentTrack, true);

	    }
	    
	    public static final void unloadTrack(int id, boolean forget) {

	        if (forget)
	            Sprite.currentTrack = -1;
	        
	        try {

	            // The id is only range-checked, and the current player, whatever track it holds,
	            // is released and cleared.
	            if (id < 0 || id >= players.length)
	                return;

	            if (currentPlayer != null) {
	                currentPlayer.deallocate();
	                currentPlayer.stop();
	                currentPlayer = null;
	            }

	        } catch (Throwable t) {
	        }

	    }

	    
	
}

/*
 * Plays a logo splash: the constructor loads a MIDI track and two images, and each paint call
 * draws the animation step chosen by the frame counter, then advances it. Frames 0 to 15 show
 * three pieces of the sprite sheet at their start positions. Frames 16 to 24 move, resize and swap
 * them through fixed layouts, and every later frame draws the final layout. Each paint draws the
 * background, then each piece through a clip rectangle, then redraws the top and bottom bands of
 * the background, so the pieces show only between y 82 and 193. release drops the images and
 * closes the player.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SplashScreen
{
  /**
   * Top-left screen position of each piece; paint moves and reassigns them from frame 16 on.
   */
  public int leftX = 24;
  public int leftY = 125;
  public int midX = 96;
  public int midY = 130;
  public int rightX = 160;
  public int rightY = 124;

  /**
   * Counts paint calls and selects the layout.
   */
  public int frame = 0;

  public Image spriteImage;
  public Image backImage;
  public Player midiPlayer;

  public SplashScreen()
  {
    try
    {
      // The absolute path loads the track from the application's resources; if creation throws,
      // midiPlayer stays null, and paint then skips the music.
      this.midiPlayer = Manager.createPlayer("".getClass().getResourceAsStream("/mm.mid"), "audio/midi");
      this.midiPlayer.realize();
      // Realizing and prefetching here reduces the work left for start.
      this.midiPlayer.prefetch();
    }
    catch (IllegalStateException e)
    {
      e.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    catch (MediaException e)
    {
      e.printStackTrace();
    }

    try
    {
      // If the first image fails to load, the second is not attempted.
      this.spriteImage = Image.createImage("/mobileLogo.png");
      this.backImage = Image.createImage("/back.png");
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  public final void release()
  {
    System.out.println("newplat clear");
    this.spriteImage = null;
    this.backImage = null;
    if (this.midiPlayer != null)
    {
      // Closing frees the player's resources; the player cannot be used again.
      this.midiPlayer.close();
    }
    this.midiPlayer = null;
  }

  public final void paint(Graphics g, boolean playMusic)
  {
    // Music starts once, on the third paint, and only if the caller asks and the player loaded.
    if ((this.frame == 2) && (playMusic) && (this.midiPlayer != null))
    {
      try
      {
        this.midiPlayer.start();
      }
      catch (IllegalStateException e)
      {
        e.printStackTrace();
      }
      catch (MediaException e)
      {
        e.printStackTrace();
      }
    }
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    g.drawImage(this.backImage, 0, 0, 0);

    if (this.frame <= 15)
    {
      // The clip size selects a piece, and drawing the whole sheet at an offset moves that piece
      // into the clip.
      g.setClip(this.leftX, this.leftY, 46, 47);
      g.drawImage(this.spriteImage, this.leftX, this.leftY, 0);
      g.setClip(this.midX, this.midY, 61, 28);
      // For example, the sheet drawn at 96-157 = -61 puts sheet columns 157 to 218 into the clip
      // at x 96 to 157.
      g.drawImage(this.spriteImage, this.midX - 157, this.midY, 0);
      g.setClip(this.rightX, this.rightY, 64, 34);
      g.drawImage(this.spriteImage, this.rightX - 87, this.rightY, 0);
    }
    switch (this.frame)
    {
    case 16:
      // These shifts add to the current positions: the left piece moves from 125 to 155, then to
      // 205 on frame 17.
      this.leftY += 30;
      this.midY += 20;
      this.rightY += 10;

      g.setClip(this.leftX, this.leftY, 46, 47);
      g.drawImage(this.spriteImage, this.leftX, this.leftY, 0);
      g.setClip(this.midX, this.midY, 61, 28);
      g.drawImage(this.spriteImage, this.midX - 157, this.midY, 0);
      g.setClip(this.rightX, this.rightY, 64, 34);
      g.drawImage(this.spriteImage, this.rightX - 87, this.rightY, 0);
      break;
    case 17:
      this.leftY += 50;
      this.midY += 30;
      this.rightY += 20;

      g.setClip(this.leftX, this.leftY, 46, 47);
      g.drawImage(this.spriteImage, this.leftX, this.leftY, 0);
      g.setClip(this.midX, this.midY, 61, 28);
      g.drawImage(this.spriteImage, this.midX - 157, this.midY, 0);
      g.setClip(this.rightX, this.rightY, 64, 34);
      g.drawImage(this.spriteImage, this.rightX - 87, this.rightY, 0);
      break;
    case 18:
      // From frame 18 positions are set absolutely, and all three pieces become the 38x46 cell at
      // sheet x 47.
      this.leftY = 60;
      this.midY = 110;
      this.rightY = 170;

      this.midX = 98;
      this.rightX = 176;

      g.setClip(this.leftX, this.leftY, 38, 46);
      g.drawImage(this.spriteImage, this.leftX - 47, this.leftY, 0);
      g.setClip(this.midX, this.midY, 38, 46);
      g.drawImage(this.spriteImage, this.midX - 47, this.midY, 0);
      g.setClip(this.rightX, this.rightY, 38, 46);
      g.drawImage(this.spriteImage, this.rightX - 47, this.rightY, 0);
      break;
    case 19:
      this.rightY = 60;
      this.midY = 110;
      this.leftY = 170;

      this.midX = 98;
      this.rightX = 176;

      g.setClip(this.leftX, this.leftY, 38, 46);
      g.drawImage(this.spriteImage, this.leftX - 47, this.leftY, 0);
      g.setClip(this.midX, this.midY, 38, 46);
      g.drawImage(this.spriteImage, this.midX - 47, this.midY, 0);
      g.setClip(this.rightX, this.rightY, 38, 46);
      g.drawImage(this.spriteImage, this.rightX - 47, this.rightY, 0);
      break;
    case 20:
      this.rightY = 80;
      this.midY = 110;
      this.leftY = 150;

      this.midX = 98;
      this.rightX = 176;

      g.setClip(this.leftX, this.leftY, 38, 46);
      g.drawImage(this.spriteImage, this.leftX - 47, this.leftY, 0);
      // The middle piece switches to the 46x47 cell at the sheet's origin.
      g.setClip(this.midX, this.midY, 46, 47);
      g.drawImage(this.spriteImage, this.midX, this.midY, 0);
      g.setClip(this.rightX, this.rightY, 38, 46);
      g.drawImage(this.spriteImage, this.rightX - 47, this.rightY, 0);
      break;
    case 21:
      this.leftY = 80;
      this.midY = 110;
      this.rightY = 150;

      this.midX = 98;
      this.rightX = 176;

      g.setClip(this.leftX, this.leftY, 38, 46);
      g.drawImage(this.spriteImage, this.leftX - 47, this.leftY, 0);
      g.setClip(this.midX, this.midY, 46, 47);
      g.drawImage(this.spriteImage, this.midX, this.midY, 0);
      g.setClip(this.rightX, this.rightY, 38, 46);
      g.drawImage(this.spriteImage, this.rightX - 47, this.rightY, 0);
      break;
    case 22:
      // On this frame the left piece is not drawn.
      this.leftX = 12;
      this.midX = 98;
      this.rightX = 166;

      this.leftY = 0;
      this.midY = 110;
      this.rightY = 170;

      g.setClip(this.midX, this.midY, 46, 47);
      g.drawImage(this.spriteImage, this.midX, this.midY, 0);
      g.setClip(this.rightX, this.rightY, 49, 25);
      g.drawImage(this.spriteImage, this.rightX - 157, this.rightY - 29, 0);
      break;
    case 23:
      this.leftY = 160;
      this.midY = 110;
      this.rightY = 95;

      g.setClip(this.leftX, this.leftY, 70, 19);
      // The left piece is now the 70x19 cell at sheet (86, 35).
      g.drawImage(this.spriteImage, this.leftX - 86, this.leftY - 35, 0);
      g.setClip(this.midX, this.midY, 46, 47);
      g.drawImage(this.spriteImage, this.midX, this.midY, 0);
      g.setClip(this.rightX, this.rightY, 49, 25);
      g.drawImage(this.spriteImage, this.rightX - 157, this.rightY - 29, 0);
      break;
    case 24:
      this.rightY = 160;
      this.midY = 110;
      this.leftY = 95;

      g.setClip(this.leftX, this.leftY, 70, 19);
      g.drawImage(this.spriteImage, this.leftX - 86, this.leftY - 35, 0);
      g.setClip(this.midX, this.midY, 46, 47);
      g.drawImage(this.spriteImage, this.midX, this.midY, 0);
      g.setClip(this.rightX, this.rightY, 49, 25);
      g.drawImage(this.spriteImage, this.rightX - 157, this.rightY - 29, 0);
    }

    // Every frame after 24 repeats this final layout.
    if (this.frame > 24)
    {
      this.leftX = 12;
      this.leftY = 128;

      this.midX = 98;
      this.midY = 110;
      this.rightX = 166;
      this.rightY = 123;

      g.setClip(this.leftX, this.leftY, 70, 19);
      g.drawImage(this.spriteImage, this.leftX - 86, this.leftY - 35, 0);
      g.setClip(this.midX, this.midY, 46, 47);
      g.drawImage(this.spriteImage, this.midX, this.midY, 0);
      g.setClip(this.rightX, this.rightY, 49, 25);
      g.drawImage(this.spriteImage, this.rightX - 157, this.rightY - 29, 0);
    }

    // Redraws the background over y 0 to 82 and 193 to 320, hiding any piece drawn outside the
    // middle band.
    g.setClip(0, 0, 240, 82);
    g.drawImage(this.backImage, 0, 0, 0);
    g.setClip(0, 193, 240, 127);
    g.drawImage(this.backImage, 0, 0, 0);
    g.setClip(0, 0, 240, 320);

    this.frame += 1;
  }
}

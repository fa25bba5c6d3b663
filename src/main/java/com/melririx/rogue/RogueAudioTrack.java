/*
 * Runs one high-priority thread that fills a short buffer through RogueActivity.RenderAudio and
 * streams it to a 44.1 kHz stereo 16-bit AudioTrack. s_bRun asks the loop to continue and
 * s_bRunning marks the thread as alive; Stop blocks until the thread exits.
 */
package com.melririx.rogue;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class RogueAudioTrack
{
	static volatile boolean s_bRun = false;
	static volatile boolean s_bRunning = false;

	public static void Start()
	{
		RogueActivity.Log_d("[RogueAudioTrack] Start");
		if(s_bRunning)
			RogueActivity.Log_d("[RogueAudioTrack] Start - Already running!");
		else
		{
			s_bRun = true;
			s_bRunning = true;

			Thread t = new RogueAudioTrackTask();
			t.setPriority(Thread.MAX_PRIORITY); // Set highest priority

			t.start();
		}
	}

	public static void Stop()
	{
		RogueActivity.Log_d("[RogueAudioTrack] Stop");
		s_bRun = false;

		while(s_bRunning) // Block until thread is done
			try { Thread.sleep(1); } catch(InterruptedException e) {}

		RogueActivity.Log_d("[RogueAudioTrack] Stopped");
	}

	private static class RogueAudioTrackTask extends Thread
	{
		public void run()
		{
			int nSampleRate = 44100;
			// getMinBufferSize returns bytes and each stereo 16-bit frame is 4 bytes, so this is a
			// frame count: 4096 bytes gives 1024 frames, an 8192-byte track buffer and a
			// 2048-short pBuffer.
			int nBufferSamples = AudioTrack.getMinBufferSize(
				nSampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT
			) / 4;
		
			RogueActivity.Log_d("[RogueAudioTrack] creating AudioTrack");
			AudioTrack pTrack = null;
			try
			{
				pTrack = new AudioTrack(
					AudioManager.STREAM_MUSIC,
					nSampleRate,
					AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_16BIT,
					nBufferSamples*4*2, // Two buffers
					AudioTrack.MODE_STREAM
				);
		
				pTrack.play();
				short[] pBuffer = new short[nBufferSamples*2];
		
				RogueActivity.Log_d("[RogueAudioTrack] running");

				while(s_bRun)
				{
					RogueActivity.RenderAudio(pBuffer);			
					pTrack.write(pBuffer, 0, pBuffer.length);
				}

				pTrack.stop();
			}
			finally
			{
				// Clearing s_bRunning here, even when creating the track throws, keeps Stop from
				// waiting forever and lets Start run again.
				if(pTrack != null)
					pTrack.release();

				RogueActivity.Log_d("[RogueAudioTrack] thread done!");

				s_bRunning = false;					
			}
		}
	}
}

/*
 * Records microphone audio to an MPEG-4 file with AAC encoding and hands the file path back to the
 * caller. onCreate picks the output path and wires one button that toggles between startRecording
 * and stopRecording. The second press returns RESULT_OK with the path under extra_audio_url and
 * finishes. mRecorder holds a recorder only between a successful start and stop.
 */
package com.dalnoza.bhinstitute.mobxz;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.io.IOException;
import java.util.Random;

public class AudioRecorderActivity extends Activity {
	private MediaRecorder mRecorder;
	private boolean mIsAudioRecording;
	private String mOutputFile;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_recording);

		// External storage is used only when it is mounted; otherwise the app's private files
		// directory holds the recording.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			mOutputFile = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		} else {
			mOutputFile = getFilesDir().getAbsolutePath();
		}

		// nextInt can be negative, so a name such as -57audiorecordtest.mp4 is possible; the
		// random prefix makes a name clash between launches unlikely.
		String fileName = (new Random().nextInt()) + "audiorecordtest.mp4";
		mOutputFile = mOutputFile + "/" + fileName;

		final Button recordButton = (Button) findViewById(R.id.record_btn);
		recordButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mIsAudioRecording == false) {
					recordButton.setText("Stop");
					mIsAudioRecording = true;
					startRecording();
				} else {
					recordButton.setText("Play");
					stopRecording();
					mIsAudioRecording = false;

					Intent returnIntent = new Intent();
					returnIntent.putExtra("extra_audio_url", mOutputFile);
					setResult(RESULT_OK, returnIntent);
					finish();
				}
			}
		});
	}

	private void startRecording() {
		// MediaRecorder needs this order: audio source, then output format, then output file and
		// encoder, all before prepare; reordering makes these calls throw IllegalStateException.
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setOutputFile(mOutputFile);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

		try {
			mRecorder.prepare();
		} catch (IOException e) {
			// After a failed prepare the recorder is let go and the screen closes with no recording.
			Log.e("AudioRecording", "AudioRecording prepare() failed");
			mRecorder.release();
			mRecorder = null;
			finish();
			return;
		}

		mRecorder.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check covers closing while idle or after stopRecording, when mRecorder is
		// already null; it releases the microphone if the screen closes mid-recording.
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
	}

	private void stopRecording() {
		mRecorder.stop();
		mRecorder.release();
		mRecorder = null;
	}
}

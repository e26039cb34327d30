package com.beltator.marathicinemanatak;

import android.content.Intent;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

/**
 * An activity hosting a YouTube player that handles a failed player start: a recoverable error
 * shows its dialog and the player is initialized again when the user comes back; any other error
 * is told to the user.
 */
public abstract class YouTubeFailureRecoveryActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

	/**
	 * Request code of the recovery dialog; onActivityResult starts the player again only when this
	 * code comes back.
	 */
	private static final int RECOVERY_DIALOG_REQUEST = 1;

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
		if (errorReason.isUserRecoverableError()) {
			errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
		} else {
			Toast.makeText(this, "There was an error initializing the YouTube player (" + errorReason + ")", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RECOVERY_DIALOG_REQUEST) {
			// Initializes again with this activity as listener, so a second failure comes back to
			// onInitializationFailure.
			getYouTubePlayerProvider().initialize(DeveloperKey.DEVELOPER_KEY, this);
		}
	}

	/**
	 * Subclasses return the player whose provider is initialized again after recovery.
	 */
	protected abstract YouTubePlayer.Provider getYouTubePlayerProvider();
}

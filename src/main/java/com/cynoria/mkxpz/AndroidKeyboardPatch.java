/*
 * Copies a fixed set of bundled script files from the app's assets into a game directory, checking
 * each against a pinned lowercase hex SHA-256 digest. apply first stages every asset under the
 * cache directory and records which targets differ from their digest. Only after all assets have
 * staged and verified does it back up and overwrite those targets one by one, undoing recorded
 * commits in reverse if any step throws. A version marker is written last, and the staging tree is
 * deleted whether apply succeeds or fails.
 */
package com.cynoria.mkxpz;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Applies the Android-only keyboard files to the game directory.  Every asset
 * is verified against its own SHA-256 after it is staged, and every existing
 * file it replaces is copied to a backup before the installation so that a
 * failed installation can be rolled back.
 */
final class AndroidKeyboardPatch
{
	/**
	 * Text written, followed by a newline, into the marker file once every commit has verified.
	 */
	static final String VERSION = "keyboard-v6-ime-edit-stream";

	/**
	 * Joined with each entry path to form the name opened from the AssetManager.
	 */
	private static final String ASSET_ROOT = "android-patch/overlay/";
	/**
	 * Each path is relative both to the asset root and to the game directory; array order sets
	 * install order and, reversed, rollback order.
	 */
	private static final Entry[] ENTRIES = {
		new Entry(
			"Data/Scripts/1_CoreSecurity.rb",
			"5dbf89f0ec78501841b96cbadfd143010abc8b310a43e707227f6e313014d89f"
		),
		new Entry(
			"Data/Scripts/Frames/RVscript/1001_mkxp_keyboard_native_patch.rb",
			"9395d49cc948fc7f24181139e693c101f553993163541a1007f6838db637d2d8"
		),
		new Entry(
			"Data/Scripts/Frames/RVscript/3000_InputMenu.rb",
			"595bb011c0e87ab24aada4ae6dbcde088ad7e4a8a02d4d30ef3d033998ec7d39"
		),
		new Entry(
			"Data/Scripts/Frames/RVscript/2000_GamePad.rb",
			"f4cecbded3666f12180eade56b7b80b4532a4d94c673c58ad176138129aa3b2b"
		),
		new Entry(
			"ModScripts/NicknameInput.rb",
			"53679dd9d688daa8ddb0a9c681f9b7d8139c8e17aba5d3962fc32e89153d827f"
		),
		new Entry(
			"ModScripts/multiplayer/00_core.rb",
			"91d09ea487528fb2e14ee26e01dd628c46be2be3b335180fa4897313b4450636"
		),
		new Entry(
			"ModScripts/multiplayer/03_parse.rb",
			"b6bb53d269ee7c7ae073a0dbd39ce5c52b2e0e8729bbd78040c3dd078e0f974d"
		),
		new Entry(
			"ModScripts/multiplayer/11_chat.rb",
			"42a1fd412267d7dd82090fa63b3175d65ab6e8726310137ee7018442c4e45312"
		),
		new Entry(
			"ModScripts/multiplayer/12_TAB.rb",
			"7f237f59d32a5880712f0f1a115af63fcc24a7bc3bbb4b3fb237111525cf9395"
		),
		new Entry(
			"ModScripts/99999999999999999999_PlayerPresenceVersionGate.rb",
			"0c1f9d463ba749a8ffad23f221b81ec746692454fb0557bc4d4958428866d20a"
		)
	};

	private AndroidKeyboardPatch()
	{
	}

	static void apply(Context context, File gameDir) throws Exception
	{
		gameDir = gameDir.getCanonicalFile();
		File iniFile = new File(gameDir, "Game.ini");
		// A regular Game.ini must exist before anything is staged or written.
		if (!iniFile.isFile())
			throw new IOException("Android keyboard patch: Game.ini not found");

		File staging = new File(context.getCacheDir(), "keyboard-patch-transaction");
		// Clears any tree left by an earlier call so stale staged or backup files cannot be mixed
		// into this run.
		deleteTree(staging);
		ensureDirectory(staging);

		ArrayList<Commit> commits = new ArrayList<Commit>();
		try
		{
			for (Entry entry : ENTRIES)
			{
				File staged = resolveInside(staging, entry.path);
				ensureDirectory(staged.getParentFile());
				copyAsset(context.getAssets(), ASSET_ROOT + entry.path, staged);
				if (!entry.sha256.equals(sha256(staged)))
					throw new IOException("Android keyboard patch asset failed SHA-256: " + entry.path);

				File target = resolveInside(gameDir, entry.path);
				// A target already matching its digest is skipped, so a second apply on a patched
				// directory records no commits and only rewrites the marker.
				boolean unchanged = target.isFile() && entry.sha256.equals(sha256(target));
				if (!unchanged)
					commits.add(new Commit(entry, staged, target, resolveInside(staging, "backup/" + entry.path)));
			}

			// Failures in the staging loop above skip rollback, since nothing in gameDir has been
			// written yet.
			try
			{
				for (Commit commit : commits)
				{
					ensureDirectory(commit.target.getParentFile());
					// A target that did not exist gets no backup; rollback recognises it by its
					// patch digest instead.
					if (commit.target.exists())
					{
						ensureDirectory(commit.backup.getParentFile());
						// Written beside its name and then renamed, so a copy that fails midway
						// leaves no backup that rollback would restore over the untouched target.
						replaceAtomically(commit.target, commit.backup);
					}
					replaceAtomically(commit.staged, commit.target);
					// Verifies the installed copy, not the staged one, so a bad copy during
					// replacement triggers rollback.
					if (!commit.entry.sha256.equals(sha256(commit.target)))
						throw new IOException("Installed keyboard patch failed SHA-256: " + commit.entry.path);
				}
			}
			catch (Exception e)
			{
				// Roll back in reverse order: restore backups, remove newly added files
				for (int i = commits.size() - 1; i >= 0; --i)
				{
					// Example: if the third commit fails while replacing its target, commits
					// three, two and one are walked; the third's backup already exists, so the
					// original is restored even though the target was deleted.
					Commit commit = commits.get(i);
					if (commit.backup.isFile())
						replaceAtomically(commit.backup, commit.target);
					else if (commit.target.isFile() && commit.entry.sha256.equals(sha256(commit.target)))
					{
						if (!commit.target.delete())
							commit.target.deleteOnExit();
					}
				}
				// The staging tree, including backups, is still removed by the finally block after
				// this rethrow.
				throw e;
			}

			File marker = new File(gameDir, ".android-keyboard-patch");
			File tempMarker = new File(gameDir, ".android-keyboard-patch.tmp");
			try (FileOutputStream out = new FileOutputStream(tempMarker))
			{
				out.write((VERSION + "\n").getBytes("UTF-8"));
				// Synced before replaceAtomically copies it, so the marker's content is on disk
				// before it takes the final name.
				out.getFD().sync();
			}
			replaceAtomically(tempMarker, marker);
		}
		finally
		{
			deleteTree(staging);
		}
	}

	/**
	 * Canonical paths resolve "..", so "../x" under root /g becomes /x and fails the test;
	 * requiring the separator after base also rejects a sibling such as /g2 and the root itself.
	 */
	private static File resolveInside(File root, String relative) throws IOException
	{
		File result = new File(root, relative).getCanonicalFile();
		String base = root.getCanonicalPath();
		if (!result.getPath().startsWith(base + File.separator))
			throw new IOException("Unsafe Android keyboard patch path: " + relative);
		return result;
	}

	private static void copyAsset(AssetManager assets, String assetPath, File target)
		throws IOException
	{
		try (InputStream in = new BufferedInputStream(assets.open(assetPath));
			FileOutputStream out = new FileOutputStream(target);
			BufferedOutputStream bufferedOut = new BufferedOutputStream(out))
		{
			byte[] buffer = new byte[1 << 16];
			int n;
			while ((n = in.read(buffer)) != -1)
				bufferedOut.write(buffer, 0, n);
			bufferedOut.flush();
			// Flushed first so the buffered bytes reach the descriptor before it is synced.
			out.getFD().sync();
		}
	}

	private static void copyFile(File source, File target) throws IOException
	{
		try (FileInputStream in = new FileInputStream(source);
			FileOutputStream out = new FileOutputStream(target);
			BufferedOutputStream bufferedOut = new BufferedOutputStream(out))
		{
			byte[] buffer = new byte[1 << 16];
			int n;
			while ((n = in.read(buffer)) != -1)
				bufferedOut.write(buffer, 0, n);
			bufferedOut.flush();
			out.getFD().sync();
		}
	}

	/**
	 * Copies source to target's name plus ".android-new" in target's directory, deletes target,
	 * then renames the copy into place; source is left where it was.
	 */
	private static void replaceAtomically(File source, File target) throws IOException
	{
		File temp = new File(target.getParentFile(), target.getName() + ".android-new");
		if (temp.exists() && !temp.delete())
			throw new IOException("Cannot clear " + temp);
		copyFile(source, temp);
		if (target.exists() && !target.delete())
			throw new IOException("Cannot replace " + target);
		if (!temp.renameTo(target))
			throw new IOException("Cannot activate " + target);
	}

	/**
	 * Returns 64 lowercase hex characters, two per digest byte; masking with 0xff keeps a negative
	 * byte from sign-extending, so byte -1 prints as ff.
	 */
	private static String sha256(File file) throws Exception
	{
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		try (InputStream in = new BufferedInputStream(new FileInputStream(file)))
		{
			byte[] buffer = new byte[1 << 16];
			int n;
			while ((n = in.read(buffer)) != -1)
				digest.update(buffer, 0, n);
		}

		StringBuilder result = new StringBuilder(64);
		for (byte b : digest.digest())
			result.append(String.format(Locale.ROOT, "%02x", b & 0xff));
		return result.toString();
	}

	private static void ensureDirectory(File directory) throws IOException
	{
		if (!directory.isDirectory() && !directory.mkdirs())
			throw new IOException("Cannot create " + directory);
	}

	/**
	 * Children are deleted first because File.delete fails on a non-empty directory; failures fall
	 * back to deleteOnExit instead of throwing, so cleanup in finally does not replace an
	 * exception already in flight.
	 */
	private static void deleteTree(File file)
	{
		if (file == null || !file.exists())
			return;
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteTree(child);
		if (!file.delete())
			file.deleteOnExit();
	}

	private static final class Entry
	{
		final String path;
		final String sha256;

		Entry(String path, String sha256)
		{
			this.path = path;
			this.sha256 = sha256;
		}
	}

	/**
	 * backup always lies under staging/backup, and a file exists there only if target existed when
	 * this commit ran.
	 */
	private static final class Commit
	{
		final Entry entry;
		final File staged;
		final File target;
		final File backup;

		Commit(Entry entry, File staged, File target, File backup)
		{
			this.entry = entry;
			this.staged = staged;
			this.target = target;
			this.backup = backup;
		}
	}
}

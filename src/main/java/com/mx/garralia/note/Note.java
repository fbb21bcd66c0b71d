/*
 * A note or folder record. Factories build fresh entries stamped with the current time, and copy
 * and clone duplicate most fields. The Parcel constructor and writeToParcel move a fixed subset of
 * fields in one shared order. Equality depends on noteId alone. getUserId and getDatabase pick the
 * owning user's data, falling back to the signed-in account when no user id was set.
 */
package com.mx.garralia.note;

import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.brisarex.text.IdGenerator;

import java.io.Serializable;

public class Note implements Parcelable, Serializable {

	/**
	 * Generates a fresh id and delegates to createFolder, so title and orderIndex are handled the
	 * same way.
	 */
	static public Note createFolderDefault(String parentId, String title, int orderIndex) {
		String noteId = IdGenerator.generateId();
		return createFolder(noteId, parentId, title, orderIndex);
	}

	/**
	 * Returns copy() instead of calling super.clone, so the result leaves out the same fields that
	 * copy leaves out.
	 */
	@Override
	public Object clone() {
		return copy();
	}
	
	/**
	 * The orderIndex argument is stored in position, and the orderIndex field is always 0.
	 * filterType 0 marks a folder; entryType keeps its default -1.
	 */
	static public Note createFolder(String noteId, String parentId, String title, int orderIndex) {
		Note note = new Note();
		note.noteId = noteId;
		note.parentId = parentId;
		note.filterType = 0;
		note.title = title;
		// The time is read once and shared by localTime, updateTime and createTime, so all three
		// are equal on a new folder.
		long cTim = System.currentTimeMillis();
		note.localTime = cTim;
		note.updateTime = cTim;
		note.createTime = cTim;
		note.mergeFlag = 1;
		note.completeFlag = 1;
		note.orderIndex = 0;
		note.position = orderIndex;
		note.status = 1;
		note.visible = 1;
		return note;
	}

	/**
	 * Like createFolderDefault, this generates the id and delegates, here to createNoteEntry.
	 */
	static public Note createNote(String parentId, String title, int orderIndex) {
		String noteId = IdGenerator.generateId();
		return createNoteEntry(noteId, parentId, title, orderIndex);
	}
	
	/**
	 * Same as createFolder except filterType 1 and entryType 0, with remindTime and digest
	 * reset explicitly.
	 */
	static public Note createNoteEntry(String noteId, String parentId, String title, int orderIndex) {
		Note note = new Note();
		note.noteId = noteId;
		note.parentId = parentId;
		note.filterType = 1;
		note.entryType = 0;
		note.title = title;
		note.remindTime = 0L;
		note.digest = "";
		long cTim = System.currentTimeMillis();
		note.localTime = cTim;
		note.updateTime = cTim;
		note.createTime = cTim;
		note.mergeFlag = 1;
		note.completeFlag = 1;
		note.orderIndex = 0;
		note.position = orderIndex;
		note.status = 1;
		note.visible = 1;
		return note;
	}

	/**
	 * Two notes are equal when their noteId strings match, whatever their other fields hold; a
	 * non-Note argument, including null, gives false.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Note) {
			return ((Note) obj).noteId.equals(noteId);
		} else {
			return false;
		}
	}

	public Note() {

	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
	 * a field on one side without the other shifts every later read. localTime, visible, extra,
	 * encrypted, attachmentCount, checked, level and userId are not parcelled and keep their
	 * defaults here.
	 */
	public Note(Parcel parcel) {
		noteId = parcel.readString();
		parentId = parcel.readString();
		linkId = parcel.readString();
		shareId = parcel.readString();
		shareUrl = parcel.readString();
		filterType = parcel.readInt();
		entryType = parcel.readInt();
		title = parcel.readString();
		summary = parcel.readString();
		content = parcel.readString();
		tags = parcel.readString();
		remindTime = parcel.readLong();
		syncTime = parcel.readLong();
		digest = parcel.readString();
		createTime = parcel.readLong();
		updateTime = parcel.readLong();
		completeFlag = parcel.readInt();
		mergeFlag = parcel.readInt();
		orderIndex = parcel.readInt();
		position = parcel.readInt();
		status = parcel.readInt();
		modifyCol = parcel.readInt();
		conflictType = parcel.readInt();
		conflictSrcId = parcel.readString();
		downloadFlag = parcel.readInt();
		noteNum = parcel.readInt();
		noteShare = parcel.readInt();
	}

	@Override
	public String toString() {
		// Lists a subset of fields for logging; summary, content, tags, digest and the share id
		// and URL are not included.
		String str = "";
		str = "id:" + this.noteId + " parentId:" + this.parentId
				+ " linkId:" + this.linkId
				+ " filttype:" + this.filterType
				+ " entrytype:" + this.entryType
				+ " title:" + this.title
				+ " pos:" + this.position
				+ " status:" + this.status
				+ " createtime:" + this.createTime
				+ " updatetime:" + this.updateTime
				+ " cpltf:" + this.completeFlag
				+ " mpltf:" + this.mergeFlag
				+ " modifyCol:" + this.modifyCol
				+ " conflictType:" + this.conflictType
				+ " conflictSrcId:" + this.conflictSrcId
				+ " download:" + this.downloadFlag
				+ " noteNum:" + this.noteNum
				+ " noteShare: " + this.noteShare;
		return str;
	}

	/**
	 * Copies string references and primitive values. shareUrl, syncTime, attachmentCount, extra
	 * and userId are not copied and stay at their defaults in the result.
	 */
	public Note copy() {
		Note note = new Note();
		note.noteId = this.noteId;
		note.parentId = this.parentId;
		note.linkId = this.linkId;
		note.shareId = this.shareId;
		note.filterType = this.filterType;
		note.entryType = this.entryType;
		note.title = this.title;
		note.summary = this.summary;
		note.content = this.content;
		note.tags = this.tags;
		note.remindTime = this.remindTime;
		note.digest = this.digest;
		note.createTime = this.createTime;
		note.updateTime = this.updateTime;
		note.localTime = this.localTime;
		note.completeFlag = this.completeFlag;
		note.mergeFlag = this.mergeFlag;
		note.orderIndex = this.orderIndex;
		note.position = this.position;
		note.status = this.status;
		note.modifyCol = this.modifyCol;
		note.conflictType = this.conflictType;
		note.conflictSrcId = this.conflictSrcId;
		note.downloadFlag = this.downloadFlag;
		note.noteNum = this.noteNum;
		note.visible = this.visible;
		note.encrypted = this.encrypted;
		note.checked = this.checked;
		note.level = this.level;
		note.noteShare =  this.noteShare;
		return note;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order defines the parcel format: 27 values, each matched by the read at the same
	 * position in the Note(Parcel) constructor, with the same int, long or String type.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(noteId);
		out.writeString(parentId);
		out.writeString(linkId);
		out.writeString(shareId);
		out.writeString(shareUrl);
		out.writeInt(filterType);
		out.writeInt(entryType);
		out.writeString(title);
		out.writeString(summary);
		out.writeString(content);
		out.writeString(tags);
		out.writeLong(remindTime);
		out.writeLong(syncTime);
		out.writeString(digest);
		out.writeLong(createTime);
		out.writeLong(updateTime);
		out.writeInt(completeFlag);
		out.writeInt(mergeFlag);
		out.writeInt(orderIndex);
		out.writeInt(position);
		out.writeInt(status);
		out.writeInt(modifyCol);
		out.writeInt(conflictType);
		out.writeString(conflictSrcId);
		out.writeInt(downloadFlag);
		out.writeInt(noteNum);
		out.writeInt(noteShare);
	}

	/**
	 * Required by Parcelable so Bundles and Intents can rebuild a Note; it delegates to the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<Note> CREATOR = new Parcelable.Creator<Note>() {
		@Override
		public Note createFromParcel(Parcel in) {
			return new Note(in);
		}

		@Override
		public Note[] newArray(int size) {
			return new Note[size];
		}
	};

	/**
	 * noteId has no default and stays null until a factory, copy or parcel read sets it; the other
	 * string fields start empty.
	 */
	public String noteId;
	public String parentId = "";
	public String linkId = "";
	public String shareId = "";
	public String shareUrl = "";
	public int attachmentCount = 0;
	public int filterType = 0;
	/**
	 * createFolder keeps this default of -1, while createNoteEntry sets it to 0.
	 */
	public int entryType = -1;
	public String title = "";
	public String summary = "";
	public String content = "";
	public String tags = "";
	public long remindTime = 0L;
	public long syncTime = 0L;
	public String digest = "";
	public long createTime = 0L;
	public long updateTime = 0L;
	public long localTime = 0L;
	public int completeFlag = 1;
	public int mergeFlag = 1;
	public int orderIndex = 0;
	public int position = 0;
	public int status = 0;
	public int modifyCol = 0;
	public int conflictType = 0;
	public String conflictSrcId = "";
	public int downloadFlag = 0;
	public int noteNum = 0;
	public int visible = 0;
	public int extra = 0;
	public boolean encrypted = false;
	public int noteShare = 0;

	/**
	 * Optional owner; when it is null or empty, the accessors below use the signed-in account and
	 * the current database.
	 */
	private String userId;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Returns the stored id, or the account manager's current user id when none was set.
	 */
	public String getUserId() {
		if (TextUtils.isEmpty(userId)) {
			return AccountManager.getInstance().getUserId();
		}
		return userId;
	}

	/**
	 * With no stored userId this uses the current database; otherwise it asks for that user's
	 * database, so a note can be read or written against an account other than the active one.
	 */
	public SQLiteDatabase getDatabase() {
		if (TextUtils.isEmpty(userId)) {
			return BrowserDatabase.getInstance().getCurrentDatabase();
		}
		return BrowserDatabase.getInstance().getUserDatabase(userId);
	}

	// local use
	public boolean checked = false;
	/**
	 * checked and level are local-only: copy carries them, but they are never parcelled.
	 */
	public int level = 0;
}

/*
 * Maps configured event kinds (message heads, relations, errors, clock hours, startup, time ranges
 * and single-purpose sounds) to lists of audio file names read from numbered "audio.N.*"
 * properties, and hands out one name per request. A single instance is built by init, which
 * constructs it and then runs load. Load fills the hashtables and vectors, then parses
 * relationship categories, whose RelCat constructor calls back into the instance to check
 * relations. Every lookup goes through getAudioFile, which picks a random element from the
 * matching vector, so an event with several files gets a varied sound. Returned names are relative
 * to audioDir.
 */
package org.lannevel.aa.audb;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Category;
import org.lannevel.aa.util.Assertions;

/**
 * Audio file DB: AA wants to know what speech file to play for particular
 * events.
 */

public class AudioDB {

    private static final Category LOG = Category.getInstance(AudioDB.class.getName());

    // static data ===============================================================

    /**
     * the only instance
     */
    private static AudioDB instance;

    // instance data =============================================================

    /**
     * copy of the properties the DB was loaded from
     */
    private Properties props;

    /**
     * Hashtable of error code to audio file(s).
     */
    private Hashtable errorFiles;

    /**
     * Hashtable of relation type to audio file(s).
     */
    private Hashtable relationFiles;

    /**
     * Hashtable of msg heads to audio file(s).
     */
    private Hashtable headFiles;

    /**
     * Hashtable of clock ("hour") to audio file(s).
     */
    private Hashtable clockFiles;

    /**
     * Hashtable of time-specific startup sounds.
     */
    private Hashtable timeStartupFiles;

    /**
     * relationship categories
     */
    private Vector relCats;

    /**
     * Vector of startup sound(s)
     */
    private Vector startupFiles;

    /**
     * Vector of msg limit sound(s)
     */
    private Vector msgLimitFiles;

    /**
     * Vector of maybe-register-nag sound(s)
     */
    private Vector maybeRegFiles;

    /**
     * Vector of back-online file(s)
     */
    private Vector onlineFiles;

    /**
     * Vector of test speakers sound(s)
     */
    private Vector testSpeakersFiles;

    private int unknownFilesNum = 0;

    /**
     * the directory which holds audio files
     */
    private File audioDir;

    public File getAudioDir() {
        return audioDir;
    }

    /**
     * @return the clock (hour) file for specified hour
     */
    public String getClockFileForHour(int hr) {
        // Clock entries are stored under the hour string exactly as written, while this lookup
        // uses String.valueOf(hr), so an entry written as "07" passes the range check in load but
        // is not found for hour 7, which looks up "7".
        Assertions.ssert(hr >= 0 && hr <= 23);
        return getAudioFile(clockFiles, String.valueOf(hr));
    }

    /**
     * @param code
     *            code of a given error
     * @return file to use to inform of an error
     */
    public String getErrorSound(int code) {
        return getAudioFile(errorFiles, String.valueOf(code));
    }

    /**
     * @return audio file array for a given relation
     */
    public String[] getFilesForMsg(String from, boolean urgent, boolean important, boolean reply) {
        String relationFile = null;
        String headFile = null;
        String silenceFile = null;

        // The silence file is looked up first because it leads every returned array; if it is
        // undefined, that is logged and slot 0 of the result holds null.
        silenceFile = getAudioFile(headFiles, "silence");
        if (silenceFile == null) {
            LOG.error("\"silence\" head audio file undefined");
        }

        // Flags are tested from most to least specific, so only one head kind is tried: urgent and
        // important together selects "urgentImportant", and reply only counts when neither urgent
        // nor important is set.
        if (urgent && important) {
            // we put this one check also higher than "urgent" so that when urgent
            // and important = true, we choose the more important one
            headFile = getAudioFile(headFiles, "urgentImportant");
            if (headFile == null) {
                LOG.error("\"urgentImportant\" head audio file undefined");
            }
        } else if (urgent) {
            headFile = getAudioFile(headFiles, "urgent");
            if (headFile == null) {
                LOG.error("\"urgent\" head audio file undefined");
            }
        } else if (important) {
            headFile = getAudioFile(headFiles, "important");
            if (headFile == null) {
                LOG.error("\"important\" head audio file undefined");
            }
        } else if (reply) {
            headFile = getAudioFile(headFiles, "reply");
            if (headFile == null) {
                LOG.error("\"reply\" head audio file undefined");
            }
        }

        // when all else fails, use default "head"
        if (headFile == null) {
            // Reached when no flag is set or when the chosen head kind has no files; for example,
            // urgent=true with no "urgent" entry falls back to "basic".
            headFile = getAudioFile(headFiles, "basic");
        }
        Assertions.ssert(headFile, "basic head audio file not found");

        // A null sender is treated as an unknown relation, so the "unknown" entry is used and its
        // absence is not logged; a named sender with no entry is logged.
        if (from != null) {
            relationFile = getAudioFile(relationFiles, from);
            if (relationFile == null) {
                LOG.error("audio file undefined for relation: " + from);
            }
        } else {
            relationFile = getAudioFile(relationFiles, "unknown");
        }

        // The result has three elements when a relation file was found and two otherwise, always
        // in the order silence, head, relation.
        if (relationFile != null) {
            return new String[] { silenceFile, headFile, relationFile };
        } else {
            return new String[] { silenceFile, headFile };
        }
    }

    /**
     * @return may-register nagging sound, or null if there is none defined
     */
    public String getMaybeRegisterSound() {
        // These single-purpose vectors stay null until load meets the matching entry type, so null
        // here means nothing was configured.
        if (maybeRegFiles == null) {
            return null;
        }
        return getAudioFile(maybeRegFiles);
    }

    /**
     * @return back-online sound, or null if there is none defined
     */
    public String getOnlineSound() {
        if (onlineFiles == null) {
            return null;
        }
        return getAudioFile(onlineFiles);
    }

    /**
     * @return msg count limit sound, or null if there is none defined
     */
    public String getMessageCountLimitSound() {
        if (msgLimitFiles == null) {
            return null;
        }
        return getAudioFile(msgLimitFiles);

    }

    /**
     * @return list of configured relationship categories
     */
    public Enumeration getRelCats() {
        return relCats.elements();
    }

    /**
     * @return startup sound, or null if there is none defined
     */
    public String getStartupSound() {
        if (startupFiles == null) {
            return null;
        } else {
            return getAudioFile(startupFiles);
        }
    }

    /**
     * @return startup sound for a given system time
     */
    public String getTimedStartupSound(int hr) {
        // Keys are "from-to" hour ranges from STARTUPT entries; the first key whose range contains
        // hr wins, in the Hashtable's enumeration order.
        Enumeration cur = timeStartupFiles.keys();
        String rangeStr;
        int fromHr;
        int toHr;
        while (cur.hasMoreElements()) {
            rangeStr = (String) cur.nextElement();
            // For key "7-12", fromHr is 7 and toHr is 12; a key without '-' makes indexOf return
            // -1, and substring then throws.
            fromHr = Integer.parseInt(rangeStr.substring(0, rangeStr.indexOf('-')));
            toHr = Integer.parseInt(rangeStr.substring(rangeStr.indexOf('-') + 1));
            // The upper bound is exclusive, so "7-12" covers hours 7 through 11, and hour 12 needs
            // another range.
            if (hr >= fromHr && hr < toHr) {
                return getAudioFile(timeStartupFiles, rangeStr);
            }
        }
        // Null when no range matches, including when no STARTUPT entry was loaded.
        return null;
    }

    /**
     * @return test speakers sound, or null if there is none defined
     */
    public String getTestSpeakersSound() {
        if (testSpeakersFiles == null) {
            return null;
        } else {
            return getAudioFile(testSpeakersFiles);
        }
    }

    /**
     * Initializes class's instance
     */
    public static AudioDB init(Properties props, File audioDir) {
        // The instance must be published before load runs, because load builds RelCat objects
        // whose constructor reads AudioDB.instance(); calling init again replaces the previous
        // instance.
        AudioDB.instance = new AudioDB(audioDir);
        instance.load(props);
        return instance;
    }

    /**
     * @return the instance
     */
    public static AudioDB instance() {
        // Null until init has been called.
        return instance;
    }

    /**
     * @return true if audio file is defined for a given relation type
     */
    public boolean isRelationDefined(String from) {
        // True whenever an entry exists for the name, even if its file list is empty.
        return relationFiles.get(from) != null;
    }

    /**
     * Reloads data from properties
     */
    public synchronized void load(Properties props) {
        // The copy is what getProp reads, so properties the caller changes after this call do not
        // affect lookups made during this load.
        this.props = (Properties) props.clone();

        // indexed "audio.N.*" entries are scanned until more than 20
        // consecutive indices are missing
        int index = 1;
        // Counts consecutive missing indices; with only audio.1 and audio.23 defined, indices 2 to
        // 22 are 21 misses, the check at 22 sees 20 and continues, so audio.23 is still read,
        // while audio.24 in its place would not be.
        int nullCounter = 0;
        String s;
        while (true) {
            s = props.getProperty("audio." + index + ".type");

            if (s == null) {
                if (nullCounter > 20) {
                    break;
                } else {
                    index++;
                    nullCounter++;
                    continue;
                }
            }

            // Resetting here makes the gap limit apply to each run of missing indices, not to
            // their total.
            nullCounter = 0;

            // Keyed types (HEAD, RELATION, ERROR, STARTUPT, CLOCK) read an id or hour and put into
            // a hashtable, so a later entry with the same key replaces the earlier one after a
            // warning; unkeyed types overwrite their single vector the same way.
            if (s.equals("HEAD")) {
                String id = getProp("audio." + index + ".id").trim();
                LOG.debug("defining head audio files for " + id);
                if (id != null && headFiles.get(id) != null) {
                    LOG.warn("looks like we are REdefining this head audio file, strange");
                }
                headFiles.put(id, createAudioFilesVector(index));
            } else if (s.equals("RELATION")) {
                String id = getProp("audio." + index + ".id").trim();
                LOG.debug("defining relation audio file for " + id);
                if (isRelationDefined(id)) {
                    LOG.warn("looks like we are REdefining this relation, strange");
                }
                relationFiles.put(id, createAudioFilesVector(index));
            } else if (s.equals("ERROR")) {
                String id = getProp("audio." + index + ".id").trim();
                LOG.debug("defining error audio file for " + id);
                if (id != null && errorFiles.get(id) != null) {
                    LOG.warn("looks like we are REdefining this error audio file, strange");
                }
                errorFiles.put(id, createAudioFilesVector(index));
            } else if (s.equals("STARTUP")) {
                LOG.debug("defining startup audio file");
                if (startupFiles != null) {
                    LOG.warn("looks like we are REdefining startup sounds, strange");
                }
                startupFiles = createAudioFilesVector(index);
            } else if (s.equals("STARTUPT")) {
                // The range string is stored as written after trimming and is parsed only later,
                // by getTimedStartupSound.
                String range = getProp("audio." + index + ".hour").trim();
                LOG.debug("defining time-specific startup audio file for hours: " + range);
                if (range != null && timeStartupFiles.get(range) != null) {
                    LOG.warn("looks like we are REdefining time-specific startup sound, strange");
                }
                timeStartupFiles.put(range, createAudioFilesVector(index));
            } else if (s.equals("TEST")) {
                LOG.debug("defining test speakers audio file");
                if (testSpeakersFiles != null) {
                    LOG.warn("looks like we are REdefining test speakers sounds, strange");
                }
                testSpeakersFiles = createAudioFilesVector(index);
            } else if (s.equals("MSGLIMIT")) {
                LOG.debug("defining msg limit file");
                if (msgLimitFiles != null) {
                    LOG.warn("looks like we are REdefining msg limit sounds, strange");
                }
                msgLimitFiles = createAudioFilesVector(index);
            } else if (s.equals("REGISTER")) {
                LOG.debug("defining maybe register nag file");
                if (maybeRegFiles != null) {
                    LOG.warn("looks like we are REdefining maybe register sounds, strange");
                }
                maybeRegFiles = createAudioFilesVector(index);
            } else if (s.equals("ONLINE")) {
                LOG.debug("defining online sound file");
                if (onlineFiles != null) {
                    LOG.warn("looks like we are REdefining online sounds, strange");
                }
                onlineFiles = createAudioFilesVector(index);
            } else if (s.equals("CLOCK")) {
                String hour = getProp("audio." + index + ".hour").trim();
                LOG.debug("defining clock audio file for hour " + hour);
                if (clockFiles.get(hour) != null) {
                    LOG.warn("looks like we are REdefining this clock audio file, strange");
                }
                try {
                    // A non-numeric hour fails parseInt and an out-of-range one throws explicitly;
                    // both reach the same catch, so the entry is logged and skipped without
                    // stopping the scan.
                    int hourNum = Integer.parseInt(hour);
                    if (hourNum < 0 || hourNum > 23) {
                        throw new Exception("hour out of range");
                    }
                    clockFiles.put(hour, createAudioFilesVector(index));
                } catch (Exception e) {
                    LOG.error("Invalid hour specified, ignoring it: {" + hour + "}");
                }
            } else {
                // Unknown types are logged and skipped; index still advances below.
                LOG.error("Unknown entryType: " + s);
            }
            index++;
        }

        relCats = new Vector();
        // Categories are parsed after all audio entries because each RelCat checks its relations
        // against relationFiles, which must already be filled; each CR- or LF-separated line is
        // one category, and lines that fail are logged and dropped.
        StringTokenizer t = new StringTokenizer(getProp("relation.categories"), "\r\n");
        while (t.hasMoreTokens()) {
            try {
                relCats.addElement(new RelCat(t.nextToken()));
            } catch (Exception e) {
                LOG.error("Could not create relationships category", e);
            }
        }
        LOG.debug("Defined " + relCats.size() + " RelCats");
    }

    private Vector createAudioFilesVector(int index) {
        LOG.debug("Creating audio files vector for entry no. " + index);
        // The ".file" value is a comma-separated list; '/' is first rewritten to the platform
        // separator, so "a/b.wav, c.wav" yields "a\b.wav" and "c.wav" on Windows after each token
        // is trimmed.
        String fileNames = getProp("audio." + index + ".file").replace('/', File.separator.charAt(0));
        StringTokenizer strTok = new StringTokenizer(fileNames, ",");
        Vector files = new Vector();
        String fileName;
        File audioDir = getAudioDir();
        while (strTok.hasMoreTokens()) {
            fileName = strTok.nextToken().trim();
            LOG.debug("Got file name: {" + fileName + "}");
            files.addElement(fileName);
            // A missing file is logged but still kept in the list, so getAudioFile can later
            // return it.
            if (!new File(audioDir, fileName).exists()) {
                LOG.error("audio." + index + ".file " + fileName + " not found!");
            }
        }
        return files;
    }

    /**
     * An unknown id gives a null vector, which the overload below turns into a null result.
     */
    private String getAudioFile(Hashtable db, String id) {
        return getAudioFile((Vector) db.get(id));
    }

    private String getAudioFile(Vector fileList) {
        if (fileList != null && fileList.size() != 0) {
            // Each element has an equal chance; a null or empty list returns null before nextInt
            // is called, since nextInt rejects a bound of zero.
            return (String) fileList.elementAt(RND.nextInt(fileList.size()));
        } else {
            return null;
        }
    }

    /**
     * One generator per instance, shared by every random pick.
     */
    private final Random RND = new Random();

    /**
     * Every required property goes through here, so a missing ".id", ".hour", ".file" or
     * "relation.categories" is reported through Assertions.ssert with the property name.
     */
    private String getProp(String prop) {
        String retVal = props.getProperty(prop);
        Assertions.ssert(retVal, "property not defined: " + prop);
        return retVal;
    }

    /**
     * Hide constructor
     */
    private AudioDB(File audioDir) {
        // Only the hashtables are created here; the vectors and relCats stay null until load sets
        // them.
        this.audioDir = audioDir;
        headFiles = new Hashtable();
        relationFiles = new Hashtable();
        clockFiles = new Hashtable();
        errorFiles = new Hashtable();
        timeStartupFiles = new Hashtable();
    }

}

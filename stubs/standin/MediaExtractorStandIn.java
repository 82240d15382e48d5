/*
 * Stand-in for MediaExtractor, whose Robolectric shadow serves only tracks registered by hand.
 * This Robolectric shadow (registered in robolectric.properties) reads the file itself through
 * org.mp4parser: its tracks' formats, and each sample's time, size, bytes and sync flag, with the
 * seek modes the player uses.
 */
package standin;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.mp4parser.boxes.iso14496.part15.AvcConfigurationBox;
import org.mp4parser.boxes.sampleentry.SampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaExtractor.class)
public class MediaExtractorStandIn {

	private static final byte[] START_CODE = {0, 0, 0, 1};

	private List<Track> tracks = null;
	private int selected = -1;
	/** The selected track's sample times in microseconds, in file order. */
	private long[] times = new long[0];
	private long[] syncSamples = null;
	private int sample = 0;

	@Implementation
	protected void setDataSource(String path) throws IOException {
		Movie movie = MovieCreator.build(path);
		tracks = movie.getTracks();
	}

	@Implementation
	protected int getTrackCount() {
		return tracks == null ? 0 : tracks.size();
	}

	@Implementation
	protected MediaFormat getTrackFormat(int index) {
		Track track = tracks.get(index);
		SampleEntry entry = track.getSampleEntries().get(0);
		MediaFormat ret;
		if (entry instanceof VisualSampleEntry) {
			VisualSampleEntry visual = (VisualSampleEntry) entry;
			ret = MediaFormat.createVideoFormat("avc1".equals(entry.getType()) ? MediaFormat.MIMETYPE_VIDEO_AVC : entry.getType(),
					visual.getWidth(), visual.getHeight());
			List<AvcConfigurationBox> avc = visual.getBoxes(AvcConfigurationBox.class);
			if (!avc.isEmpty()) {
				ret.setByteBuffer("csd-0", withStartCodes(avc.get(0).getSequenceParameterSets()));
				ret.setByteBuffer("csd-1", withStartCodes(avc.get(0).getPictureParameterSets()));
			}
		} else {
			// Non-video tracks carry only their mime type and duration, with none of the audio
			// keys, such as sample rate or channel count, that the real extractor sets.
			ret = new MediaFormat();
			ret.setString(MediaFormat.KEY_MIME, entry.getType());
		}
		ret.setLong(MediaFormat.KEY_DURATION, track.getDuration() * 1_000_000L / track.getTrackMetaData().getTimescale());
		return ret;
	}

	@Implementation
	protected void selectTrack(int index) {
		Track track = tracks.get(index);
		// One track is selected at a time and selecting another replaces it, while the real
		// MediaExtractor reads from every selected track, interleaved by time.
		selected = index;
		long[] durations = track.getSampleDurations();
		long timescale = track.getTrackMetaData().getTimescale();
		times = new long[durations.length];
		long sum = 0;
		for (int i = 0; i < durations.length; i++) {
			times[i] = sum * 1_000_000L / timescale;
			sum += durations[i];
		}
		syncSamples = track.getSyncSamples();
		sample = 0;
	}

	@Implementation
	protected void unselectTrack(int index) {
		// The index is ignored and the sample table is kept, so sample times and data of the old
		// track are still returned after unselecting.
		selected = -1;
	}

	@Implementation
	protected int getSampleTrackIndex() {
		return sample < times.length ? selected : -1;
	}

	@Implementation
	protected long getSampleTime() {
		return sample < times.length ? times[sample] : -1;
	}

	@Implementation
	protected int getSampleFlags() {
		return sample < times.length && isSync(sample) ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
	}

	@Implementation
	protected boolean advance() {
		if (sample < times.length) {
			sample++;
		}
		return sample < times.length;
	}

	@Implementation
	protected int readSampleData(ByteBuffer buffer, int offset) {
		if (sample >= times.length) {
			return -1;
		}
		ByteBuffer data = tracks.get(selected).getSamples().get(sample).asByteBuffer();
		int size = data.remaining();
		buffer.clear();
		buffer.position(offset);
		buffer.put(data);
		buffer.position(offset);
		buffer.limit(offset + size);
		return size;
	}

	@Implementation
	protected void seekTo(long timeUs, int mode) {
		int before = -1;
		int after = -1;
		for (int i = 0; i < times.length; i++) {
			if (isSync(i)) {
				if (times[i] <= timeUs) {
					before = i;
				} else if (after < 0) {
					after = i;
				}
			}
		}
		switch (mode) {
		case MediaExtractor.SEEK_TO_PREVIOUS_SYNC:
			sample = before >= 0 ? before : Math.max(after, 0);
			break;
		case MediaExtractor.SEEK_TO_NEXT_SYNC:
			sample = before >= 0 && times[before] == timeUs ? before : (after >= 0 ? after : times.length);
			break;
		default:
			if (before < 0 || (after >= 0 && times[after] - timeUs < timeUs - times[before])) {
				sample = Math.max(after, 0);
			} else {
				sample = before;
			}
			break;
		}
	}

	@Implementation
	protected void release() {
		tracks = null;
		times = new long[0];
	}

	/** With no sync table every sample is a sync sample; its entries are 1-based. */
	private boolean isSync(int index) {
		return syncSamples == null || Arrays.binarySearch(syncSamples, index + 1L) >= 0;
	}

	private static ByteBuffer withStartCodes(List<ByteBuffer> units) {
		int size = 0;
		for (ByteBuffer unit : units) {
			size += START_CODE.length + unit.remaining();
		}
		ByteBuffer ret = ByteBuffer.allocate(size);
		for (ByteBuffer unit : units) {
			ret.put(START_CODE).put(unit.duplicate());
		}
		ret.flip();
		return ret;
	}
}

/*
 * Gives the Java Sound lookup a single shared synthesizer that is also its own receiver, so a MIDI
 * player can open it and send to it without sound or error.
 */
import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Patch;
import javax.sound.midi.Receiver;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;
import javax.sound.midi.VoiceStatus;
import javax.sound.midi.spi.MidiDeviceProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a sound device, for the start and the tests only (never in the MIDlet jar): these
 * machines have none, so MicroEmulator's MIDI player could not open a synthesizer. This provider
 * offers one synthesizer that takes MIDI messages and discards them. It is registered in
 * META-INF/services and made the default with -Djavax.sound.midi.Synthesizer=SilentSynthesizerProvider.
 */
public final class SilentSynthesizerProvider extends MidiDeviceProvider {

    public static final MidiDevice.Info INFO = new MidiDevice.Info("Silent Synthesizer", "stubs",
            "Takes MIDI messages and discards them", "1.0") {
    };

    public static final SilentSynthesizer SYNTHESIZER = new SilentSynthesizer();

    @Override
    public MidiDevice.Info[] getDeviceInfo() {
        return new MidiDevice.Info[] {INFO};
    }

    @Override
    public MidiDevice getDevice(MidiDevice.Info info) {
        if (info != INFO) {
            throw new IllegalArgumentException("not this provider's device: " + info);
        }
        return SYNTHESIZER;
    }

    public static final class SilentSynthesizer implements Synthesizer, Receiver {

        public boolean open;

        public final List<Receiver> receivers = new ArrayList<Receiver>();

        public MidiDevice.Info getDeviceInfo() {
            return INFO;
        }

        public void open() {
            this.open = true;
        }

        public void close() {
            this.open = false;
        }

        public boolean isOpen() {
            return this.open;
        }

        public long getMicrosecondPosition() {
            return -1L;
        }

        public int getMaxReceivers() {
            return -1;
        }

        public int getMaxTransmitters() {
            return 0;
        }

        public Receiver getReceiver() {
            return this;
        }

        public List<Receiver> getReceivers() {
            return this.receivers;
        }

        public Transmitter getTransmitter() throws javax.sound.midi.MidiUnavailableException {
            throw new javax.sound.midi.MidiUnavailableException("a synthesizer has no transmitter");
        }

        public List<Transmitter> getTransmitters() {
            return new ArrayList<Transmitter>();
        }

        /** The receiver's one job: the message is taken and dropped. */
        public void send(MidiMessage message, long timeStamp) {
        }

        public int getMaxPolyphony() {
            return 0;
        }

        public long getLatency() {
            return 0L;
        }

        /**
         * This returns no channels, unlike the JDK's built-in synthesizer, which gives 16.
         */
        public MidiChannel[] getChannels() {
            return new MidiChannel[0];
        }

        public VoiceStatus[] getVoiceStatus() {
            return new VoiceStatus[0];
        }

        public boolean isSoundbankSupported(Soundbank soundbank) {
            return false;
        }

        public boolean loadInstrument(Instrument instrument) {
            return false;
        }

        public void unloadInstrument(Instrument instrument) {
        }

        public boolean remapInstrument(Instrument from, Instrument to) {
            return false;
        }

        public Soundbank getDefaultSoundbank() {
            return null;
        }

        public Instrument[] getAvailableInstruments() {
            return new Instrument[0];
        }

        public Instrument[] getLoadedInstruments() {
            return new Instrument[0];
        }

        public boolean loadAllInstruments(Soundbank soundbank) {
            return false;
        }

        public void unloadAllInstruments(Soundbank soundbank) {
        }

        public boolean loadInstruments(Soundbank soundbank, Patch[] patchList) {
            return false;
        }

        public void unloadInstruments(Soundbank soundbank, Patch[] patchList) {
        }
    }
}

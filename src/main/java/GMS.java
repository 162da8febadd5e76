/*
 * Turns live camera frames or a looped movie into MIDI notes. Each frame, draw finds the brightest
 * pixel and the average brightness, and stores the pixel position in brightestX/brightestY. When a
 * note is due, chooseTheNote maps the horizontal position onto the octave range and scale to get
 * pitch, and the vertical position to get velocity. chooseTheDuration sets the timing from BPM,
 * the duration weights or the brightness. Notes are triggered either by the background MidiThread
 * (internal sync) or by incoming MIDI clock pulses (external sync), so those fields are shared
 * across threads. ControlP5 widgets, keys and an optional MIDI controller all edit the same
 * fields, mirror each change into the current row of the preset arrays, and those rows are saved
 * and loaded as 340 tab-separated lines.
 */
import controlP5.ControlEvent;
import controlP5.ControlP5;
import controlP5.Radio;
import controlP5.ScrollList;
import controlP5.Textlabel;

import fullscreen.FullScreen;
import fullscreen.SoftFullScreen;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.event.KeyEvent;

import javax.sound.midi.ShortMessage;

import processing.core.PApplet;
import processing.core.PImage;
import processing.video.Capture;
import processing.video.Movie;
import processing.xml.XMLElement;

import rwmidi.MidiEvent;
import rwmidi.MidiInput;
import rwmidi.MidiInputDevice;
import rwmidi.MidiOutput;
import rwmidi.MidiOutputDevice;
import rwmidi.Note;
import rwmidi.ProgramChange;
import rwmidi.RWMidi;
import rwmidi.SyncEvent;

/**
 * Processing calls setup once and draw at the frame rate; ControlP5 calls controlEvent and the
 * radio handlers named after their groups (radioSync, radioMidiIn, radioPresets).
 */
public class GMS extends PApplet {

     // MIDI CONTROLLER VARIABLES
     String MIDIControllerName;
     int MidiChannel;
     String MidiChannelType; 
  
     // EXTERNAL CONTROLLER VARIABLES
     XMLElement extCrtlXML;
  
     // MIDI OBJECTS
     MidiOutput output; 
     /**
      * syncIn supplies clock events for external sync; ctrlIn supplies controller, program-change
      * and note messages, whose handlers are plugged in controlEvent.
      */
     MidiInput syncIn, ctrlIn;
  
     // VIDEO OBJECTS
     Capture video;
     /**
      * Set by loadVideoFile; while video_loaded is true, draw analyses this movie instead of the
      * camera.
      */
     Movie video_loop;
  
     // CONTROLP5 CLASSES
     ControlP5 controlP5;
     /**
      * Item ids: presets 61-70, midisync 55 (internal) and 56 (external), midiIn 78 (sync) and 79
      * (ctrl).
      */
     Radio presets, midisync, midiIn;
     /**
      * Exists only in internal sync mode; radioSync retires the old instance before it starts a
      * new one.
      */
     MidiThread midi;
  
     // FULL SCREEN OBJECTS
     FullScreen fs; 
     /**
      * At most one full-screen mode is entered at a time; keyPressed leaves the other mode before
      * entering one.
      */
     SoftFullScreen sfs;
  
     // TEXT LABELS
     Textlabel t0, t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11;
  
     
    // IMAGE
     PImage logo;
  
     // COUNTERS FOR ACTIVITY
     int sf_activity, lf_activity; 
  
     // PREVIOUS BRIGHTEST COORDINATES
     int pbX, pbY;
  
     // LAST NOTE SENT AND LAST DURATION SLIDER INDEX
     int previous_note, d;
  
     /**
      * c_preset (0-9) selects the preset row that every control change writes back into.
      */
     int dot_prob = 0, note_rand, brightestX, brightestY, durPC = 0, valid, noteValue, octave, scale_pos, velocity, the_note, MIDIDeviceID, MIDIInputDeviceID, c_preset, CameraList;
     /**
      * One weight per duration, each 0-100 from its slider; wsum is their sum and the upper bound
      * that weightedRandom draws from.
      */
     int[]  dur_weights 		= { 50, 50, 50, 50, 50, 50, 50 }; 
     int[]  note_weights   = { 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50 }; 
     /**
      * The initial sums match the all-50 weights: 7×50 = 350 and 12×50 = 600.
      */
     int wsum               = (dur_weights.length*50);
     int nwsum              = (note_weights.length*50);
     /**
      * midi_out is the 0-based channel (slider value minus one). previous_midi_out records the
      * channel of the last note-on, so its note-off reaches the same channel even after midi_out
      * changes.
      */
     int midi_out           = 0, MIDI_OUT = midi_out, previous_midi_out = midi_out;
     int octave_min         = 1, octave_max = 10, OCTAVES = octave_max;
     /**
      * note_range_min/max are recomputed by setNoteRange whenever either octave bound changes.
      */
     int note_range_min     = 1, note_range_max = 127, transposition;
     int pulseStart         = 1;        //DETERMINES AT WHAT PULSE COUNT THE MIDI CLOCK STARTS
     int pulseCount         = pulseStart;
     /**
      * Also passed to createInput for the sync device, and used as the quarter-note boundary when
      * external playback starts.
      */
     int pulses_per_quarter = 48;     //PULSES PER QUARTER NOTE
     /**
      * Rows are semitone offsets in the order of scale_names, indexed by scale_key. Row 4
      * (chromatic) has 12 entries, matching the 12 note weights that note probabilities pick from.
      */
     int[][]  scales         = {{ 0, 3, 5, 7, 10 }, { 0, 2, 4, 6, 8, 10 }, { 0, 2, 4, 5, 7, 9, 11 }, { 0, 2, 3, 5, 7, 8, 10 }, { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 }};
     /**
      * int_preset columns: 0 bpm, 1 transposition, 2 dur_key, 3 scale_key, 4 midi_out, 5 dot_prob,
      * 6 note_rand, 7 octave_min, 8 octave_max. Saving and loading cover columns 0-8 only.
      */
     int[][] np_preset = new int[10][12],   dp_preset = new int[10][7], int_preset = new int[10][20];
     /**
      * tg_preset columns: 0 sustain, 1 free_time, 2 dotted_note, 3 dur_prob, 4 note_prob, 5
      * mirror_on.
      */
     boolean[][] tg_preset = new boolean[10][6];
     /**
      * previous_scale_key restores scale_key when note probabilities are switched off, because
      * chooseTheNote forces scale_key to 4 while they are on.
      */
     int scale_key          = 0, previous_scale_key = scale_key;    // SETS SCALE POSITION AND DEFAULT FROM (0)-4
     /**
      * previous_dur_key likewise restores dur_key after duration probabilities, which overwrite
      * dur_key on every note.
      */
     int dur_key            = 2, previous_dur_key = dur_key;           // SETS DEFAULT DURATION
   
     
    // TRIGGERS
    int max_bpm          		= 999, min_bpm = 20;
    int user_bpm             = 120,  BPM = user_bpm;
    boolean free_time        = false;
    boolean dotted_note      = false;
    boolean sustain          = false;
    boolean box_on           = true;
    /**
     * Volatile because the MidiThread loop reads it while the UI, keyboard and MIDI callbacks
     * write it.
     */
    volatile boolean playing = false;
    boolean dur_prob         = false;
    boolean note_prob        = false;
    boolean video_on         = false, logo_on = true;
    boolean mirror_on        = true;
    boolean external_sync    = false;
    boolean fsm              = false, sfsm = false;
    boolean video_loaded     = false;
    /**
     * While true, external sync holds the next note until a quarter-note boundary; starting
     * playback and several mode toggles set it again.
     */
    boolean init_start       = false;
    /**
     * Indexes line up with filter_names and filter_keys.
     */
    boolean[] filter_on      = new boolean[4];
    String gms_version       = "v0.9";
    String dotted            = "";
  
     String[] filter_names   = { "GRAY", "INVERT", "POSTERIZE", "THRESHOLD" };
     String[] filter_keys    = { "!", "@", "#", "$" };
     String play_status      = "stopped";      
     String sus_status        = "off";          
     String dur_prob_status   = "OFF";
     String note_prob_status  = "OFF";
     String free_status       = "bpm";
     /**
      * Decides whether the next pick in the MIDI input list opens the sync input or the control
      * input.
      */
     String inDeviceType      = "sync";
     String preset_file       = "presets.gms";
 
     // Array of attached cameras
     String[] cameras = Capture.list();
     
     String[] scale_names     = { "Pentatonic Minor", "Whole Tone", "Major", "Minor", "Chromatic" };
     String[] note_dur_name   = { "Whole Note", "Half Note", "Quarter Note", "Eighth Note", "Sixteenth Note", "Thirty Second Note", "Sixty Fourth Note" };
     String[] abbr_note_dur   = { "1", "1/2", "1/4", "1/8", "1/16", "1/32", "1/64" };
     String[] key_pos         = { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B" };
     char[]   piano_key      = { 'q', '2', 'w', '3', 'e', 'r', '5', 't', '6', 'y', '7', 'u' };
     char[]   duration_key   = { 'z', 'x', 'c', 'v', 'b', 'n', 'm' };
     char[]   scales_key     = { 'g', 'h', 'j', 'k', 'l' };
     /**
      * interval is milliseconds per quarter note from the BPM; user_int is milliseconds until the
      * next note in internal sync.
      */
     double   user_int, interval; 
     /**
      * user_dur is in quarter notes internally and in clock pulses externally. ft_calib moves in
      * 0.25 steps to weight brightness in free mode.
      */
     float    user_dur, multiplier = 1, avg_brightness, ft_calib = 0;
     /**
      * Lengths in quarter notes. At 120 BPM interval is 500 ms, so an eighth (.5) gives 250 ms.
      */
     float[]  note_durations    = {4, 2, 1, .5f, .25f, .125f, .0625f };
     /**
      * The same seven lengths in pulses at 48 per quarter: whole 192, quarter 48, sixty-fourth 3.
      */
     float[]  ext_note_durations = {192, 96, 48, 24, 12, 6, 3 }; //in values of MIDI pulses
     /**
      * Points at one of the two tables; radioSync switches it with the sync mode.
      */
     float[]  nd = note_durations; 


    // SETUP
    public void setup()
    {
		// Matches the 15 fps requested from the camera in controlEvent.
		frameRate(15f);
		background(0);
		size(640,480);
		
     // DO THIS ONCE
     fs = new FullScreen(this); 
     sfs = new SoftFullScreen(this); 
  
     // PREPARE AND ATTACH CONTROLP5 CLASS
     controlP5 = new ControlP5(this);
  
     // COLORS
     controlP5.setColorActive(color(255,107,107));
     controlP5.setColorBackground(color(21,24,51));
     controlP5.setColorForeground(color(111,160,206));
  
     // SET THE DEFAULT PRESET VALUES FOR PIANO_KEY PROBABILITIES, DURATION PROBABILITIES, INTEGERS AND TOGGLES (BOOLEANS)
     setDefaultPresets();
  
     // THE SLIDERS CONTROLLING OTHER FUNCTIONS IN THE APPLICATION
     controlP5.addSlider("BPM", min_bpm, max_bpm, user_bpm, 20, 20, 50, 14).setId(1);
     // Shows channels 1-16, while midi_out stores 0-15; the conversion happens in controlEvent for
     // id 58.
     controlP5.addSlider("MIDI_OUT", 1, 16, midi_out, 260, 20, 25, 14).setId(58);
     // The slider labelled with a single space is note randomness (id 50); other methods look it
     // up by that name.
     controlP5.addSlider(" ",0,100,0,25,224,100,14).setId(50);
  
     // NUMBERBOX FUNCTION
     controlP5.addNumberbox("octave_min", octave_min,94,20,14,14).setId(51);
     controlP5.addNumberbox("octave_max", octave_max,112,20,14,14).setId(52);
     // The numberbox labels are blanked; the "octaves" text label beside them names both.
     controlP5.controller("octave_min").setLabel("");
     controlP5.controller("octave_max").setLabel("");
  
     // FILE MANAGEMENT BUTTONS
     t11 = controlP5.addTextlabel("messages","",360,448);
     t11.setColorValue(color(111,160,206));
     controlP5.addButton("save presets",1.0f,360,380,100,20).setId(53);
     controlP5.addButton("load presets",1.0f,360,410,100,20).setId(54);
     controlP5.addButton("load video",1.0f,470,380,100,20).setId(59);
     controlP5.addButton("camera settings",1.0f,170,20,80,14).setId(57);
  
     // RANDOMIZE BUTTONS
     controlP5.addButton("Randomize",1.0f,360,120,50,14).setId(80);
     controlP5.addButton("randomize",1.0f,490,120,50,14).setId(81);
  
     // MAIN KEYBOARD CONTROLS TEXT OVERLAY
     t1 = controlP5.addTextlabel("h3","KEYBOARD CONTROLS:",25,254);
     // t1 is reused for static labels; only t2, t3 and t5-t11 are updated later.
     t1 = controlP5.addTextlabel("help","[alt+h] = show or hide status / help",25,266);
     t1 = controlP5.addTextlabel("presets","[ctrl+0-9] = Choose a preset from 0 to 9",25,278);
     t2 = controlP5.addTextlabel("started","[space] = stop / start ("+play_status+")",25,290);
     t3 = controlP5.addTextlabel("sustain","[shift] = toggle sustain ("+sus_status+")",25,302);
     t1 = controlP5.addTextlabel("box","[tab] = toggle box around brightest coordinates",25,314);
     t1 = controlP5.addTextlabel("free","[f] = toggle between free and bpm mode",25,326);
     t1 = controlP5.addTextlabel("calibrate","[up/down] = calibrate free mode or +/- bpm",25,338);
     t1 = controlP5.addTextlabel("midi_shift","[left/right] = change MIDI output channel",25,350);
     t1 = controlP5.addTextlabel("durations","[z,x,c,v,b,n,m] = set durations from whole to sixty fourth",25,362);
     t1 = controlP5.addTextlabel("dot","[.] = dot the current duration",25,374);
     t1 = controlP5.addTextlabel("transpose","[q,2,w,3,e,r,5,t,6,y,7,u] = transpose starting from C through B",25,386);
     t1 = controlP5.addTextlabel("scale","[g,h,j,k,l] = choose the scale",25,398);
     t1 = controlP5.addTextlabel("durp","[/] = toggle duration probability distributions",25,410);
     t1 = controlP5.addTextlabel("notep","[;] = toggle note probability distributions",25,422);
     t1 = controlP5.addTextlabel("mirror","[-] = toggle video mirror image",25,434);
     t1 = controlP5.addTextlabel("full","[esc] = toggle full screen mode",25,446);
     t1 = controlP5.addTextlabel("sfull","[`] = toggle soft full screen mode (multiple monitors)",25,458);
     t1 = controlP5.addTextlabel("panic","[delete] = panic button (stop all notes on all channels)",25,470);
  
     // KEY MUSIC PARAMETERS DISPLAY
     t1 = controlP5.addTextlabel("h4","GMS STATUS ("+gms_version+"):",25,140);
     t5 = controlP5.addTextlabel("stat1","Duration Mode: "+free_status,25,152);
     t6 = controlP5.addTextlabel("stat2","Current Duration: "+ dotted+note_dur_name[dur_key],25,164);
     t7 = controlP5.addTextlabel("stat3","Current Transposition: "+key_pos[transposition],25,176);
     t8 = controlP5.addTextlabel("stat4","Current Scale: "+scale_names[scale_key],25,188);
     t1 = controlP5.addTextlabel("stat7","RANDOMNESS: ",25,212);
     t1 = controlP5.addTextlabel("stat8","octaves",132,24);
  
     // PROBABILITY TEXT LABELS
     t9 = controlP5.addTextlabel("h5","DURATION PROBABILITIES: "+dur_prob_status,490,140);
     t10 = controlP5.addTextlabel("h6","NOTE PROBABILITIES: "+note_prob_status,360,140);
     t1 = controlP5.addTextlabel("h7","PRESET ",290,140);
      
     // NOTE PROBABILITY SLIDERS
     for (int i = 0 ; i < key_pos.length; i++) {
     // Ids 10-21 follow key_pos order, so controlEvent recovers the note index as id minus 10.
     controlP5.addSlider(key_pos[i],0,100,50,360,152+18*(i),100,14).setId(10+i);

     } 
  
     // DURATION PROBABILITY SLIDERS, d KEEPS THE LAST INDEX TO PLACE THE DOT SLIDER AND SET ITS ID
     for (int i = 0 ; i < abbr_note_dur.length; i++) {
     // Ids 30-36; after the loop d is 6.
     controlP5.addSlider(abbr_note_dur[i],0,100,50,490,152+18*(i),100,14).setId(30+i);
     d = i;
     }  
  
     // DOT PROBABILITY SLIDER FOLLOWS THE DURATION SLIDERS
     d++;
     controlP5.addSlider("Dot",0,100,0,490,152+18*(d),100,14).setId(30+d);
  
     // Placed just under the Dot slider: y = 170 + 18×7 = 296.
     midisync = controlP5.addRadio("radioSync",490,170+(18*d));
     midisync.deactivateAll();
     midisync.add("Internal Sync",55);
     midisync.add("External Sync",56);
  
     midiIn = controlP5.addRadio("radioMidiIn",604,50);
     midiIn.add("sync", 78);
     midiIn.add("ctrl", 79);
     
     presets = controlP5.addRadio("radioPresets",300,152,10,10,13);
       
     // PRESET IDS START AT 61
     for ( int i = 61; i < 71; i++ ){
     // Labels "1"-"10" carry ids 61-70; presets.activate selects by label, while radioPresets
     // receives the id.
     String s = Integer.toString(i-60);
     presets.addItem(s,i);
     }

     // LIST OF AVAILABLE MIDI DEVICES (OUT) FROM RWMIDI LIBRARY
     ScrollList list = controlP5.addScrollList("MIDIDeviceList",180,60,200,280);
     list.setLabel("CHOOSE MIDI OUTPUT DEVICE");
     // The item value is the device's index in this array; controlEvent indexes getOutputDevices()
     // with it again, so the device order must stay the same.
     MidiOutputDevice[] outputDevices = RWMidi.getOutputDevices();
     for (int i = 0; i < outputDevices.length; i++) {
     String name = outputDevices[i].getName();
          // Names longer than 25 characters are cut to 25 so they fit the list.
          if (name.length() > 25)
          name = outputDevices[i].getName().substring(0, 25);
          list.addItem(name + " [out]", i);
     }
  
     // LIST OF AVAILABLE MIDI DEVICES (IN) FROM RWMIDI LIBRARY
     ScrollList list1 = controlP5.addScrollList("MIDIinDevList",400,60,200,280);
     list1.setLabel("CHOOSE EXTERNAL MIDI DEVICE");
     MidiInputDevice[] inputDevices = RWMidi.getInputDevices();
     for (int i = 0; i < inputDevices.length; i++) {
     String name = inputDevices[i].getName();
          if (name.length() > 25)
          name = inputDevices[i].getName().substring(0, 25);
          list1.addItem(name + " [in]", i);  
     }
  
    // LIST OF AVAILABLE CAMERAS FROM THE VIDEO LIBRARY
    ScrollList list2 = controlP5.addScrollList("CameraList", 20, 60, 140, 200);
    list2.setLabel("Choose a Camera");
    for (int i = 0; i < cameras.length; i++) 
    list2.addItem(cameras[i], i);
     
    // LOAD GMS LOGO
	logo = loadImage( "GMSimage.png" );
    
    } 
    
@Override
public void mousePressed() {

  // The hit area matches the logo drawn at (335, 4): x 335-635, y 5-45. A click opens a web page
  // in a new window.
  if (logo_on && mouseX > 335 && mouseX < (335+300) && mouseY > 5 && mouseY < (5+40)) {
  link("http://audiocookbook.org/tag/gms/", "_new");
  }

}

    // DRAW VIDEO OUTPUT TO SCREEN EVERY FRAME
    public void draw()
    {
    // With video off, the window is simply cleared; the note logic keeps the last brightest
    // position.
    if (video_on ) {
    int[] position;
    
    // A loaded movie takes priority over the camera.
    if (video_loaded)
              position = processVideoLoop();
         else
              position = processVideoInput();
      // Written once per frame here and read by chooseTheNote on the MIDI thread or in the sync
      // callback.
      brightestX = position[0];
      brightestY = position[1];
  
       if ( box_on ) {
       noFill();
       stroke(0, 100, 200);
           if ( mirror_on )
             {
            // The mirrored image is flipped, so the box is drawn at width minus x. For x = 100 in
            // a 640-wide window, it is centred on 540.
            rect( width-(brightestX+30), brightestY-30, 60, 60 );
            }
            else 
            {
             rect( brightestX-30, brightestY-30, 60, 60); 
            }
         }
  
    pbX = brightestX;
    pbY = brightestY;
    
    // filter() works on the whole window drawn so far, so the box is filtered too, but the logo
    // drawn afterwards is not.
    filterVideo();
  
    } else 
      background(0);
    if (logo_on) {
    
     if (mouseX > 335 && mouseX < (335+300) && mouseY > 5 && mouseY < (5+40)) {  
    cursor(HAND);
    } else {
     cursor(ARROW); 
    }
    image( logo, 335, 4 );
    }
  }
  
    // THIS SHOULD CONTAIN ALL MANIPULATION OF PRESET VALUES AND ASSOCIATED VARIABLES!!!
    public void controlEvent(ControlEvent event) {
    // IF THE CONTROL EVENT IS A GROUP
    if (event.isGroup()) {
          // Group events come from the scroll lists; the group value is the item index assigned in
          // setup.
          if ( event.name().equals("MIDIDeviceList")){
          MIDIDeviceID = (int)(event.group().value());
          // Closes the previous output before opening the chosen device, so only one output is
          // held.
          if (output != null) output.closeMidi();
          output = RWMidi.getOutputDevices()[MIDIDeviceID].createOutput(); 
          t11.setValue(RWMidi.getOutputDevices()[MIDIDeviceID]+" selected.");
          }
          // Whether this pick becomes the sync or the control input depends on the midiIn radio
          // (radioMidiIn).
          if ( event.name().equals("MIDIinDevList") && inDeviceType == "sync" ){
            MIDIInputDeviceID = (int)(event.group().value());
            if (syncIn != null) syncIn.closeMidi();
            // The pulses_per_quarter argument sets up the input for clock events, which
            // processEvents later receives.
            syncIn = RWMidi.getInputDevices()[MIDIInputDeviceID].createInput( pulses_per_quarter );
            t11.setValue(RWMidi.getInputDevices()[MIDIInputDeviceID]+" for " + inDeviceType);
            }
          if ( event.name().equals("MIDIinDevList") && inDeviceType == "ctrl" ){
            MIDIInputDeviceID = (int)(event.group().value());
            if (ctrlIn != null) ctrlIn.closeMidi();
            ctrlIn = RWMidi.getInputDevices()[MIDIInputDeviceID].createInput();
            // Registers this sketch's handler methods by name for controller, program-change and
            // note messages.
            ctrlIn.plug(this, "processControlChange");
            ctrlIn.plug(this, "processProgramChange");
            ctrlIn.plug(this, "processTransposition");
            // The XML mapping must be loaded before the first control change arrives, since
            // processControlChange reads it for every message.
            loadExternalControl();
            t11.setValue(RWMidi.getInputDevices()[MIDIInputDeviceID]+" for " + inDeviceType);     
            }
            
          // video_on is cleared while the capture is replaced, so draw does not read it; the
          // 2-second delay gives the device time before availability is checked.
          if ( event.name().equals("CameraList")){
            video_on = false;
            if (video != null) video.stop();
            video = new Capture(this, width, height, cameras[(int)(event.group().value())], 15);
            t11.setValue(cameras[(int)(event.group().value())]+" selected.");
            delay(2000);
            // If no frame is ready after the delay, video stays off until another camera is
            // picked.
            if (video.available()) {
            video_on = true;
            video_loaded = false;
            if (video_loop != null) video_loop.stop();
            }
          }
      } 
    // IF EVENT IS A CONTROLLER (IE A SINGLE POINTABLE ITEM)
    if (event.isController()) {
        // Converts BPM to milliseconds per beat: 120 BPM gives 1000/(120/60) = 500 ms.
        if (event.controller().id() == 1) { user_bpm = (int) event.controller().value(); int_preset[c_preset][0] = user_bpm; interval = 1000/(user_bpm/60f); }
        // SINCE THESE ARE DEFINED BY ID FOR EACH SLIDER WE DON'T HAVE TO HARDWIRE THESE CONDITIONALS! RETURNS INDEX OF ARRAY IS BY SUBTRACTING A NUMBER IN THIS CASE 10
       // ONCE VALUE IS ASSIGNED TO AN INDEX THE STORED VARIABLE SHOULD ASSIGNED AS APPROPRIATE FOR A GIVEN PRESET
        if (event.controller().id() >= 10 && event.controller().id() < (10 + (key_pos.length))) {
        // Updates the weight and its preset slot, then re-sums nwsum so weightedRandom draws over
        // the new total.
        int i = event.controller().id() - 10;
        note_weights[i] = (int) event.controller().value(); 
        np_preset[c_preset][i] = note_weights[i];
        nwsum = 0;
        // HERE WE CALCULATE THE WEIGHTED SUM OF ALL SLIDERS
          for (int j = 0; j < note_weights.length; j++)
          {
          nwsum = (nwsum + note_weights[j]);
          }
        } 
       // Same pattern for the duration weights (ids 30-36) and wsum.
       if (event.controller().id() >= 30 && event.controller().id() < (30+(abbr_note_dur.length))) {
       int i = event.controller().id() - 30;
        dur_weights[i] = (int) event.controller().value(); 
        dp_preset[c_preset][i] = dur_weights[i];
        wsum = 0;
        // HERE WE CALCULATE THE WEIGHTED SUM OF ALL SLIDERS
          for (int j = 0; j < dur_weights.length; j++)
          {
          wsum = (wsum + dur_weights[j]);
         }
        } 
        // THE DOT SLIDER ID IS 30+d, RIGHT AFTER THE DURATION SLIDERS
        if ( event.controller().id() == (30+d)){
        dot_prob = (int) event.controller().value(); 
        int_preset[c_preset][5] = dot_prob;
        } 
        if ( event.controller().id() == 50 ){
        note_rand = (int) event.controller().value(); 
        int_preset[c_preset][6] = note_rand;     
       } 
       if ( event.controller().id() == 51 ){
       setOctaveMin( (int) event.controller().value() ); 
       }
       if ( event.controller().id() == 52 ){
       setOctaveMax( (int)event.controller().value()); 
       }
       if ( event.controller().id() == 53 ){
       savePresetsFile(); 
       }
       if ( event.controller().id() == 54){
       loadPresetsFile(); 
       }
       if ( event.controller().id() == 59){
       loadVideoFile(); 
       }   
       if(event.controller().id() == 57 && video != null) {
         video.settings();
       }
       // Converts the 1-16 slider to the 0-15 channel number.
       if(event.controller().id() == 58){
       midi_out = (int) event.controller().value()-1; 
       int_preset[c_preset][4] = midi_out;
       }
      // Writes each new weight to its slider and to the current preset.
      if ( event.controller().id() == 80) {
        note_weights = randomizeProbabilities(note_weights);
          for (int i = 0; i < note_weights.length; i++) {
          controlP5.controller( key_pos[i] ).setValue(note_weights[i]);
          np_preset[c_preset][i] = note_weights[i];
          }
        }
      if ( event.controller().id() == 81) {
        dur_weights = randomizeProbabilities(dur_weights);
          for (int i = 0; i < dur_weights.length; i++) {
          controlP5.controller( abbr_note_dur[i] ).setValue(dur_weights[i]);
          dp_preset[c_preset][i] = dur_weights[i];
          }   
        }
      }
    }
  
    public void radioSync(int theID) {
        switch(theID) {
          case(55):
            // Playback stops first, which sends note-off for the sounding note before the clock
            // source changes.
            setStartStop(false);
            
            if (syncIn != null) {
          syncIn.closeMidi();
            syncIn = null;
            }
            
            external_sync = false;
          // The old thread leaves its loop once isActive is false; the new thread starts from
          // user_bpm.
          if (midi != null) {
          midi.isActive = false;
          midi = null;
          }
          midi = new MidiThread(user_bpm);
          midi.start();
            // Internal timing measures durations in quarter notes.
            nd = note_durations;
            midi.isActive = true;
              t11.setValue("Internal sync enabled.");
            break;
          case (56):
            setStartStop(false);
            
          // The internal thread is stopped so that only clock pulses trigger notes.
          if (midi != null) {
          midi.isActive = false;
          midi = null;
          }
          // External sync needs a sync input chosen earlier from the MIDI input list; otherwise
          // the radio is cleared and the mode stays internal.
          if(syncIn != null) {
            external_sync = true;
            // Durations are now pulse counts, compared against pulse counters in
            // processExternalSync.
            nd = ext_note_durations;
            // Routes incoming clock, start and stop messages to processEvents.
            syncIn.plug(this, "processEvents");
              t11.setValue("External sync enabled.");
          } else {
            external_sync = false;
                  midisync.deactivateAll();
                   t11.setValue("Select a sync device before enabling external sync.");
          }
          break;
          default:
            break;
        }
  }
  
  public void radioMidiIn(int theID) {
    switch( theID) {
      case(78):
        inDeviceType = "sync";
        break;
      case(79):
        inDeviceType = "ctrl";
        break;
      }
  }
  
  public void savePresetsFile() {
    FileDialog fd = new FileDialog(new Frame(), "Save Presets", FileDialog.SAVE);
    fd.setFile("*.gms");
    fd.setDirectory(".\\");
    fd.show();
  
  // If the dialog is cancelled, both getters return null, the path becomes "null/null", and having
  // no dot it fails checkExtension.
  String path = fd.getDirectory() + "/" + fd.getFile();
  if ( checkExtension(path, "gms") ) {
    saveGMSSettings( path );
    t11.setValue("Presets saved: " + fd.getFile());
  } else {
    t11.setValue("Not saved. Preset files must end with .gms");
  }
  }

  public void loadPresetsFile() {
    FileDialog fd = new FileDialog(new Frame(), "Load Presets", FileDialog.LOAD);
    fd.setFile("*.gms");
    fd.setDirectory(".\\");
    fd.show();
  
    String path = fd.getDirectory() + "/" + fd.getFile();
    if ( checkExtension(path, "gms") ) {
    loadGMSSettings(path);
    t11.setValue("Presets loaded: " + fd.getFile());
    } else {
    t11.setValue("Not loaded. Preset files must end with .gms");
    }
  }
  
  public void loadVideoFile() {
  
    FileDialog fd = new FileDialog(new Frame(), "Load Video", FileDialog.LOAD);
    fd.setFile("*.mov");
    fd.setDirectory(".\\");
    fd.show();
  
    // The path is built the same way as for presets, so a cancelled dialog also fails the
    // extension check.
    String path = fd.getDirectory() + "/" + fd.getFile();
  
    if (checkExtension(path, "mov")) {
    if (video_loop != null) video_loop.stop();
    video_loop = new Movie(this, path);
    video_loop.loop();
    // Waits 2 seconds for the first frame; if none is ready, the movie keeps looping but is not
    // analysed.
    delay(2000);
    
    if(video_loop.available()) 
    {
    video_loaded = true;
    video_on = true;
    t11.setValue("Video loaded: " + fd.getFile());
    }
    } else 
    {
    t11.setValue("Not loaded. Quicktime .mov files only");  
    }
  
  }
  
  /**
   * Switches to the preset whose radio id is given, then reloads every slider, toggle and value
   * from its rows. The setters it calls also refresh the labels and write the same values back
   * into that preset.
   */
  public void radioPresets(int theID) {
  
     for (int i = 61; i < 77; i++ ){
  
         if (theID == i)
         {
         // Radio ids start at 61, so id 61 is preset 0.
         c_preset = i - 61;
  
           for (int j = 0; j < note_weights.length; j++)
            {
           controlP5.controller( key_pos[j] ).setValue(np_preset[c_preset][j]);
            }
           for(int j = 0; j < dur_weights.length; j++)
            {
           controlP5.controller( abbr_note_dur[j] ).setValue(dp_preset[c_preset][j]);
            }
          }
        }
  
  //INDEXING THE [c_preset] PRESET ARRAY FOR TOGGLES
  sustain = tg_preset[c_preset][0]; setSustain(-1);
  // setSustain(-1) also sends CC 64 with the restored state on midi_out.
  free_time = tg_preset[c_preset][1]; setFreeStatus();
  dotted_note = tg_preset[c_preset][2]; setDotted();
  dur_prob = tg_preset[c_preset][3]; setDurationProbabilities();
  note_prob = tg_preset[c_preset][4]; setNoteProbabilities();
  mirror_on = tg_preset[c_preset][5];
  
  //INDEXING THE [c_preset] PRESET ARRAY FOR VALUES
  user_bpm = int_preset[c_preset][0]; setUserBPM();
  // These fields have no setter, so their status labels are rewritten directly.
  transposition = int_preset[c_preset][1];  t7.setValue("Current Transposition: "+key_pos[transposition]);
  dur_key = int_preset[c_preset][2]; t6.setValue("Current Duration: "+ dotted+note_dur_name[dur_key]);
  scale_key = int_preset[c_preset][3]; previous_scale_key = scale_key; t8.setValue("Current Scale: "+scale_names[scale_key]);
  midi_out = int_preset[c_preset][4]; controlP5.controller("MIDI_OUT").setValue(midi_out+1);
  dot_prob = int_preset[c_preset][5]; controlP5.controller("Dot").setValue(dot_prob);
  note_rand = int_preset[c_preset][6]; controlP5.controller(" ").setValue(note_rand);
  octave_min = int_preset[c_preset][7]; controlP5.controller("octave_min").setValue(octave_min);
  octave_max = int_preset[c_preset][8]; controlP5.controller("octave_max").setValue(octave_max);
  // Recomputes the note range from the restored octaves.
  setNoteRange();
  
  }
  
  /**
   * Called in setup before any widget exists. It fills all 10 presets with 50 for every weight and
   * the current bpm, duration, octaves and mirror state. The other slots keep Java's default 0 or
   * false: C, pentatonic minor, channel 1, no dot and no randomness.
   */
  public void setDefaultPresets() {
      
      for (int i = 0; i < 10; i++) {
      
      for (int j = 0; j < note_weights.length; j++)
        {
        np_preset[i][j] = 50;
        }
      for(int j = 0; j < dur_weights.length; j++)
        {
        dp_preset[i][j] = 50;
        }
         
      int_preset[i][0] = user_bpm;
      int_preset[i][2] = dur_key;
      int_preset[i][7] = octave_min;
      int_preset[i][8] = octave_max;
      tg_preset[i][5] = mirror_on;
      
      }
  
  }
  
  /**
   * Writes 10 presets of 34 lines each (12 note weights, 7 duration weights, 6 toggles, 9
   * integers), 340 lines in total. Weight lines have four tab-separated fields: running index,
   * preset, slot and value. Toggle and integer lines have three, with the value in the third
   * field, which is why the loader reads them from fields[2].
   */
  public void saveGMSSettings( String fileWrite ) {
        
    int i = 0;
   
    String [] savePresetArray = new String[340]; 
  
        for (int preset = 0; preset < 10; preset++) {
        //SAVE THE PROBABILITY WEIGHT ARRAYS (IE NOTE AND DURATION) TO SAVE ARRAY VARIABLE
          for (int j = 0; j < note_weights.length; j++)
          {
            savePresetArray[i] = str(i)+"\t"+str(preset)+"\t"+str(j)+"\t"+str(np_preset[preset][j]);
              
            i++;
          }
          for (int j = 0; j < dur_weights.length; j++)
          {
            savePresetArray[i] = str(i)+"\t"+str(preset)+"\t"+str(j)+"\t"+str(dp_preset[preset][j]);
  
            i++;
            
          }
    
    // BOOLEAN TOGGLE STATES
            savePresetArray[i] = str(i)+"\t"+str(preset)+"\t"+str(tg_preset[preset][0]);
            i++;
            savePresetArray[i] = str(i)+"\t"+str(preset)+"\t"+str(tg_preset[preset][1]);
            i++;
            savePresetArray[i] = str(i)+"\t"+str(preset)+"\t"+str(tg_preset[preset][2]);
            i++;
            savePresetArray[i] = str(i)+"\t"+str(preset)+"\t"+str(tg_preset[preset][3]);
            i++;
            savePresetArray[i] = str(i)+"\t"+str(preset)+"\t"+str(tg_preset[preset][4]);
            i++;
            savePresetArray[i] = str(i)+"\t"+str(preset)+"\t"+str(tg_preset[preset][5]);
            i++;
  
    // INTEGER VALUES
            savePresetArray[i] = str(i)+"\t"+str(preset)+"\t"+str(int_preset[preset][0]);
            i++;
            savePresetArray[i] = str(i)+"\t"+str(preset)+"\t"+str(int_preset[preset][1]);
            i++;
            savePresetArray[i] = str(i)+"\t"+str(preset)+"\t"+str(int_preset[preset][2]);
            i++;
            savePresetArray[i] = str(i)+"\t"+str(preset)+"\t"+str(int_preset[preset][3]);
            i++;
            savePresetArray[i] = str(i)+"\t"+str(preset)+"\t"+str(int_preset[preset][4]);
            i++;
            savePresetArray[i] = str(i)+"\t"+str(preset)+"\t"+str(int_preset[preset][5]);
            i++;
            savePresetArray[i] = str(i)+"\t"+str(preset)+"\t"+str(int_preset[preset][6]);
            i++;
            savePresetArray[i] = str(i)+"\t"+str(preset)+"\t"+str(int_preset[preset][7]);
            i++;
            savePresetArray[i] = str(i)+"\t"+str(preset)+"\t"+str(int_preset[preset][8]);
        i++;
    }  
  
  // Writes the strings to a file, each on a separate line
    saveStrings( fileWrite, savePresetArray );
  
  }
  
  public void loadGMSSettings( String  fileRead ) {
  
    String basePresets[] = loadStrings( fileRead );
  
    // Any file without exactly 340 lines is ignored and the presets stay unchanged.
    if (basePresets.length == 340) {
    
    // id is the line's position within its preset's 34 lines; the row comes from the preset field
    // of each line.
    int preset, id = 0;
  
    for (int h = 0; h < basePresets.length; h++) {
  
    String[] fields = split( basePresets[h], '\t');
    
      preset = Integer.parseInt(fields[1]);
  
  
      if (id < 12) {
      // 0-11 ARE NOTE PROBABILITY INDEXES
      np_preset[preset][id] = Integer.parseInt(fields[3]);
      } else if (id > 11 && id < 19) {
      // 12-18 ARE DURATION PROBABILITY INDEXES
      dp_preset[preset][id-12] = Integer.parseInt(fields[3]);
      }
      
      if (id > 18 && id < 25) {
      // parseBoolean reads the "true"/"false" text that str() wrote for the toggle.
      tg_preset[preset][id-19] = parseBoolean(fields[2]);
      }
      
      if (id > 24 && id < 34) {
      // Integer lines map id 25-33 onto int_preset columns 0-8.
      int_preset[preset][id-25] = Integer.parseInt(fields[2]);
      }
  
    id++;
    
    // PAST THE END OF A PRESET: RESET THE ID AND RE-READ THIS LINE
    if (id > 34) {
    // Trace: the first line of the next preset arrives with id 34, matches no range, and id then
    // becomes 35, so id resets and h-- re-reads that line as id 0.
    id = 0; h--;
    }
  
  
  }
  
  // Applies preset 1 so the widgets show the loaded values.
  presets.activate("1"); radioPresets(61);
  
  }
  
  }
  
  /**
   * Splits on '.' and requires a non-empty first part and an exact, case-sensitive last part.
   * "presets.gms" passes, ".gms" fails, "presets.GMS" fails.
   */
  public boolean checkExtension( String myFile, String myExtension ) {
  
  String[] extension = split(myFile,'.');
    if (extension.length > 1 && extension[0].length() > 0 && extension[extension.length-1].equals(myExtension) ) {
    return true;
    } else {
    return false;
    }
  }
  
  /**
   * Accepts 1-10 when not below octave_min; larger values become 10 and lower ones become
   * octave_min. With octave_min 3, a request for 2 gives 3.
   */
  public void setOctaveMax(int omax) {     
   if (omax >= octave_min && omax > 0 && omax < 11 ) {
    octave_max = omax;
   } else if (omax > 10) {
    octave_max = 10;
   } else if (omax < octave_min){
    octave_max = octave_min;
   }
   int_preset[c_preset][8] = octave_max;
   setNoteRange();
   controlP5.controller("octave_max").setValue(octave_max);
  }
  
  public void setOctaveMin(int omin) {
  // Mirror of setOctaveMax: values above octave_max become octave_max, and values below 1 become
  // 1.
  if (omin <= octave_max && omin > 0 && omin < 11) {
    octave_min = omin;
  } else if (omin > octave_max) {
    octave_min = octave_max;
  } else if (omin < 1) {
    octave_min = 1;
  }        
  int_preset[c_preset][7] = octave_min;
  setNoteRange();
  controlP5.controller("octave_min").setValue(octave_min);
  }
  
  /**
   * Reparsed each time a control input is chosen, so edits to the XML take effect on the next
   * selection.
   */
  public void loadExternalControl() {
  extCrtlXML = new XMLElement(this, "GMSMidiController.xml");
  }
  
  
  public void processTransposition(Note n) {
    // Only the octave 48-59 transposes: pitch 50 gives 2, shown as D.
    if (n.getPitch() > 47 && n.getPitch() <  60) {
    transposition = n.getPitch()-48;
    int_preset[c_preset][1] = transposition;
    t7.setValue("Current Transposition: "+key_pos[transposition]);
    }
  }
  
  public void processProgramChange(ProgramChange pc) {
    // Program numbers 0-9 select presets 1-10; higher numbers are ignored.
    if (pc.getNumber() < 10){
    String s = Integer.toString(pc.getNumber() + 1);
    presets.activate(s); radioPresets(61+pc.getNumber());
    }
  }
  
  // MIDI CONTROL STATEMENTS
  public void processControlChange(MidiEvent ce) {
    
    // Each mapping is read from the XML per message and checked in turn, so one CC number listed
    // twice triggers every matching action.
    int CC = 999;
    
      for (int j = 0; j < 12; j++) {
       // NotePD child 0 is the toggle and children 1-12 map the twelve note sliders.
       CC = extCrtlXML.getChild("NotePD").getChild(j+1).getIntAttribute("CC");
       if (ce.getData1() == CC) {
       // Scales 0-127 to the sliders' 0-100: 64 gives 50. Setting the slider goes through
       // controlEvent like a mouse change.
       int value = (int) ((ce.getData2() / 127f) * 100);
       controlP5.controller( key_pos[j] ).setValue(value);  
       }
      }
  
      CC = extCrtlXML.getChild("NotePD").getChild(0).getIntAttribute("CC");
         if (ce.getData1() == CC) {
         note_prob = !note_prob; tg_preset[c_preset][4] = note_prob; setNoteProbabilities();
         }
         
      for (int j = 0; j < 7; j++) {
      CC = extCrtlXML.getChild("DurationPD").getChild(j+1).getIntAttribute("CC");   
        if (ce.getData1() == CC) {
        int value = (int) ((ce.getData2() / 127f) * 100);
        controlP5.controller( abbr_note_dur[j] ).setValue(value);  
        }
      }
      
      // DurationPD child 0 is the toggle, children 1-7 are the durations and child 8 is the dot
      // slider.
      CC = extCrtlXML.getChild("DurationPD").getChild(8).getIntAttribute("CC"); //DOT
       if (ce.getData1() == CC) {
       int value = (int) ( ce.getData2() / 127f * 100 );
       controlP5.controller( "Dot" ).setValue(value);
       }
       
       CC = extCrtlXML.getChild("DurationPD").getChild(0).getIntAttribute("CC");
       if (ce.getData1() == CC) {
       dur_prob = !dur_prob; tg_preset[c_preset][3] = dur_prob; setDurationProbabilities();
       }
        
      CC = extCrtlXML.getChild("Randomness").getIntAttribute("CC");
      if( ce.getData1() == CC ) {
      int value = (int) ( ce.getData2() / 127f * 100 );
      controlP5.controller( " " ).setValue(value);
      }
  
      CC = extCrtlXML.getChild("MidiChannel").getIntAttribute("CC");
      if( ce.getData1() == CC ) {
      // Scales 0-127 to 0-15, then adds one for the 1-16 slider: 127 gives 16, 64 gives 8.
      int value = (int) ( ( ce.getData2() / 127f ) * 15);
      controlP5.controller( "MIDI_OUT" ).setValue(value + 1);
      }  
    
      CC = extCrtlXML.getChild("TopOctaveIncrement").getIntAttribute("CC");
         if (ce.getData1() == CC) {
         // Each press raises the top octave; past 10 it wraps down to octave_min.
         int o = octave_max+1;
         if (o > 10) { 
           o = octave_min;  
         }
         setOctaveMax(o);
         }
      CC = extCrtlXML.getChild("BottomOctaveIncrement").getIntAttribute("CC");
         if (ce.getData1() == CC) {
          // Raises the bottom octave; past octave_max it wraps to 1.
          int o = octave_min+1;
          if (o > octave_max) {
            o = 1;
          }
          setOctaveMin(o);
         }
      CC = extCrtlXML.getChild("ToggleFreeMode").getIntAttribute("CC");
         if( ce.getData1() == CC ) {
         free_time = !free_time; setFreeStatus();
         }
      CC = extCrtlXML.getChild("StartStop").getIntAttribute("CC");
         if( ce.getData1() == CC ) {
         setStartStop(!playing);
         }
      CC = extCrtlXML.getChild("Sustain").getIntAttribute("CC");
         if( ce.getData1() == CC ) {
         // Only values 0 and 127 change the sustain state; any other value is forwarded as CC 64
         // without changing it.
         setSustain(ce.getData2());
         }
  
     CC = extCrtlXML.getChild("SetDuration").getIntAttribute("CC");
        if( ce.getData1() == CC ) {
        // Scales 0-127 to indexes 0-6 by truncation: 126 gives 5, so only 127 reaches the
        // sixty-fourth note.
        dur_key = (int) ( (ce.getData2() / 127f) * (abbr_note_dur.length-1) );
        previous_dur_key = dur_key;
        int_preset[c_preset][2] = dur_key; 
        t6.setValue("Current Duration: "+ dotted +note_dur_name[dur_key]);
        }
        
     CC = extCrtlXML.getChild("ToggleDotted").getIntAttribute("CC");
        if( ce.getData1() == CC ) {
        dotted_note = !dotted_note;setDotted();
        }   
     
     CC = extCrtlXML.getChild("SetScale").getIntAttribute("CC");
        if( ce.getData1() == CC ) {
        // Same truncation for scales 0-4; only 127 selects chromatic.
        scale_key = (int) ( (ce.getData2() / 127f) * (scale_names.length-1) );
        int_preset[c_preset][3] = scale_key; previous_scale_key = scale_key;
        t8.setValue("Current Scale: "+scale_names[scale_key]);
        }
        
    CC = extCrtlXML.getChild("ToggleMirroring").getIntAttribute("CC");
       if( ce.getData1() == CC ) {
       mirror_on = !mirror_on; tg_preset[c_preset][5] = mirror_on;
       }
  
  }
  
  
  // CAPTURE VIDEO
  public int[] processVideoInput()
  {
  // Returns the brightest pixel in the capture's own coordinates; the capture is opened at the
  // window size, so these also fit the window.
  video.read();
  if ( mirror_on )
  {
  pushMatrix();
  scale(-1, 1);
  // Flipping the x axis means drawing at -width to land the image in the window.
  image(video, -video.width, 0);
  popMatrix();
  } else
  {
  image(video, 0, 0, width, height );
  }
  
  // Starting maxBrightness at 0 means an all-black frame reports (0, 0).
  int bestX = 0, bestY = 0;
  float maxBrightness = 0, sum = 0;         // a higher number means a brighter pixel
    video.loadPixels();
    
  // pixelIndex walks the pixels row by row, equal to y×width + x.
  for ( int y = 0, pixelIndex = 0; y < video.height; y++ ) 
  {
    for ( int x = 0; x < video.width; x++, pixelIndex++ ) {
      float pixelBrightness = brightness(video.pixels[pixelIndex]);
        
        sum += pixelBrightness;
  
          // A strict > keeps the first brightest pixel found, the topmost and then leftmost.
          if ( pixelBrightness > maxBrightness )
          {
            maxBrightness = pixelBrightness;
          bestY = y;
          bestX = x;
          }
      }
     }
  // Stored for free-mode timing in chooseTheDuration.
  avg_brightness = sum / (video.height*video.width);
  
  return new int[] {bestX, bestY};
  }
  
  /**
   * Same scan as processVideoInput, but on the movie, which is drawn stretched to the window.
   */
  public int[] processVideoLoop()
  {
  video_loop.read();
  if ( mirror_on )
  {
  pushMatrix();
  scale(-1, 1);
  image(video_loop, -width, 0, width, height );
  popMatrix();
  } else
  {
  image(video_loop, 0, 0, width, height );
  }
  
    int bestX = 0, bestY = 0;
  float maxBrightness = 0, sum = 0;         // a higher number means a brighter pixel
    video_loop.loadPixels();
    
  for ( int y = 0, pixelIndex = 0; y < video_loop.height; y++ ) 
  {
    for ( int x = 0; x < video_loop.width; x++, pixelIndex++ ) {
      float pixelBrightness = brightness(video_loop.pixels[pixelIndex]);
        
        sum += pixelBrightness;
  
          if ( pixelBrightness > maxBrightness )
          {
            maxBrightness = pixelBrightness;
          bestY = y;
          bestX = x;
          }
      }
     }
  // For a 320×240 movie, pixel (160, 120) becomes (320, 240) in a 640×480 window.
  avg_brightness = sum / (video_loop.height*video_loop.width);
  
  // The movie is drawn scaled to the window, so the point is returned in window coordinates.
  return new int[] {bestX*width/video_loop.width, bestY*height/video_loop.height};
  }
  
  /**
   * Applied in a fixed order: gray, invert, posterize to 3 levels, threshold.
   */
  public void filterVideo() {
  
     // TIME TO FILTER
    if (filter_on[0]) filter(GRAY);
  
    if (filter_on[1]) filter(INVERT);
  
    if (filter_on[2]) filter(POSTERIZE, 3);
  
    if (filter_on[3]) filter(THRESHOLD);
  
  }
  
  // PROCESS KEYBOARD EVENTS USING SETTINGS ABOVE
  public void keyPressed() {
  // Printable keys are handled first; arrows and Shift come through keyCode in the else branch.
  if (key != CODED){
      // SET TRANSPOSITION FROM THE 12 PIANO KEYS
      
      for (int j = 0 ; j < piano_key.length ; j++) {
         // Ctrl and Alt are excluded because 2, 3, 5, 6 and 7 are both piano keys and Ctrl+digit
         // preset keys.
         if (key == piano_key[j] && !keyEvent.isControlDown() && !keyEvent.isAltDown()) { 
         transposition = j;
         int_preset[c_preset][1] = transposition;
         t7.setValue("Current Transposition: "+key_pos[transposition]);
         }
      }
    
      // nd has seven entries, as does duration_key.
      for (int j = 0; j < nd.length; j++) {
         if (key == duration_key[j]) { 
           dur_key = j ;
           previous_dur_key = dur_key;
           int_preset[c_preset][2] = dur_key;  
           // The sixty-fourth note cannot be dotted (setDotted refuses it), so choosing it clears
           // the dot.
           if ( j == nd.length-1 ) {
             dotted_note = false;
             dotted = "";
           }
           t6.setValue("Current Duration: "+dotted+note_dur_name[dur_key]);
         }
      }
    
      for (int j = 0; j < scales_key.length; j++) { 
         if (key == scales_key[j]) { 
         scale_key = j;
         int_preset[c_preset][3] = scale_key; previous_scale_key = scale_key;
         t8.setValue("Current Scale: "+scale_names[scale_key]);
         }
      }
      
      // Ctrl+digit i selects radio item i+1 (id i+61), so Ctrl+0 is preset 1.
      for(int i = 0; i < 10; i++) {
      String s = Integer.toString(i);
      char number = s.charAt(0); 
      if(key == number && keyEvent.isControlDown()) {
      presets.activate(Integer.toString(i+1)); radioPresets(i+61);
      }
      }
    
      // Keys !, @, #, $ toggle filters 0-3.
      for(int m = 1; m < 5; m++) {    
        char function = filter_keys[m-1].charAt(0);
        if (key == function) { filter_on[m-1] = !filter_on[m-1];
        t11.setValue("Filter "+filter_names[m-1]+" set to "+filter_on[m-1]);
        }
      }
    
      // SET FREE TIME MODE
      if (key=='f') { free_time = !free_time; setFreeStatus();
      }
  
      // DOTTED NOTES
      if (key=='.') { dotted_note = !dotted_note; setDotted();
      }
  
      // SHOW BOX AROUND STRONGEST PIXEL 
      if (key==TAB) {  
        box_on = !box_on;
      }
    
      // STOP AND START MIDI
      if (key==' '&& output != null) {
        setStartStop(!playing);
      }
    
      if (key=='/') { 
        dur_prob=!dur_prob; tg_preset[c_preset][3] = dur_prob; setDurationProbabilities();
      }
  
      if (key==';') { 
        note_prob=!note_prob; tg_preset[c_preset][4] = note_prob; setNoteProbabilities();
      }
  
      if (key=='-') {
        mirror_on = !mirror_on; tg_preset[c_preset][5] = mirror_on;
      }
  
      // ALT+H SHOWS OR HIDES THE STATUS / HELP, THE LOGO AND THE CURSOR
      if (keyCode == KeyEvent.VK_H && keyEvent.isAltDown()) {
        logo_on = !logo_on;
        if(logo_on == false) noCursor(); else cursor();    
      }
    
      // FULL SCREEN TOGGLE
      if (key==ESC) {
        // Clearing key stops Processing from closing the sketch on Escape.
        key = 0;
        fsm=!fsm;
        if (fsm) {
          if (sfsm) { sfs.leave(); sfsm = false; }
          fs.enter();
         }
        else
        {
          fs.leave();
        }
      }
  
      if (key ==  '`') {  //backtick
        key = 0;
        sfsm=!sfsm;
        if (sfsm) {
          if (fsm) { fs.leave(); fsm = false; }
          sfs.enter();
        } 
        else 
        {
          sfs.leave();
        }
      }
    
      // STOP ALL NOTES ON ALL CHANNELS
      if (key==DELETE || key==BACKSPACE) {
        // Stops playback and sends CC 123 on every channel.
        playing = false;
        play_status = "stopped";
        t2.setValue("[space] = stop / start ("+play_status+")");
        stopAllNotes();
      }  
     
      } else {
      
      // CODED KEYS
      if (keyCode == UP) {
          // In free mode, Up raises ft_calib, which shortens the interval for the same brightness;
          // otherwise it raises BPM by one up to max_bpm.
          if (free_time) { ft_calib = ft_calib + .25f; } else if (!free_time && user_bpm < max_bpm) { user_bpm++; int_preset[c_preset][0] = user_bpm; setUserBPM();}
      } else if (keyCode == DOWN) {
          if (free_time && ft_calib > 0) { ft_calib = ft_calib - .25f; } else if (!free_time && user_bpm > min_bpm) { user_bpm--; int_preset[c_preset][0] = user_bpm; setUserBPM();}
      } else if (keyCode == LEFT) {
      // Setting the slider to the 0-based midi_out lowers the channel by one: midi_out 3 (channel
      // 4) becomes slider 3, and controlEvent stores 2.
      if (midi_out>0) {
        controlP5.controller("MIDI_OUT").setValue(midi_out);
      }
      } else if (keyCode == RIGHT) {
        // Adding 2 then subtracting 1 in controlEvent moves up one channel: midi_out 3 becomes 4.
        if (midi_out<15){
          midi_out = midi_out +2;
          controlP5.controller("MIDI_OUT").setValue(midi_out);
        }
      } else if (keyCode == SHIFT) {
        sustain = !sustain;
        setSustain(-1);
      }
      }
      
  }    
  
  public void setDotted() {
  dotted = "";
  if ( dotted_note ) {
            // Every duration but the last may be dotted; for the last the flag is turned back off.
            if (dur_key < nd.length-1) {
              dotted = "Dotted ";
            } else { dotted_note = !dotted_note; }
          }
  
  tg_preset[c_preset][2] = dotted_note;
  t6.setValue("Current Duration: "+ dotted +note_dur_name[dur_key]);
  }
  
  /**
   * -1 means apply the current sustain flag; 0 and 127 come from a controller and set the flag
   * themselves.
   */
  public void setSustain(int value){
    switch(value) {
      case -1:
        value = 0;
        sus_status = "off";
        if (sustain){
          sus_status = "on";
          value = 127;
          }
        break;
      case 0:
        sustain = false;
        sus_status = "off";
        break;
      case 127:
        sustain = true;
        sus_status = "on";
        break;
    }
    // CC 64 is the sustain pedal, sent on the current output channel.
    if (output != null) output.sendController( midi_out, 64, value );
    tg_preset[c_preset][0] = sustain;
    t3.setValue("[shift] = toggle sustain ("+sus_status+")");
  }
  
  public void setFreeStatus() {
    // Re-arms init_start so external playback realigns to a quarter note after the mode change.
    init_start = true;
    free_status = "bpm";
    if (free_time) {
    free_status = "free";
  }
  tg_preset[c_preset][1] = free_time;
  t5.setValue("Duration Mode: "+ free_status );
  }
  
  public void setDurationProbabilities() {
      init_start = true;   dur_prob_status = "OFF"; 
              // Turning it on saves dur_key, because chooseTheDuration will overwrite it; turning
              // it off restores that value.
              if ( dur_prob ) { previous_dur_key = dur_key; dur_prob_status = "ON"; } else { dur_key = previous_dur_key; }
              t9.setValue("DURATION PROBABILITIES: " + dur_prob_status);
  }
  
  public void setNoteProbabilities() {
      note_prob_status = "OFF";    
              // Turning it off restores the scale that chooseTheNote replaced with chromatic.
              if ( note_prob ) { note_prob_status = "ON"; } else { scale_key = previous_scale_key; }
              t10.setValue("NOTE PROBABILITIES: " + note_prob_status);
  }
  
  public void setUserBPM() {
  controlP5.controller("BPM").setValue(user_bpm);
      // The running MidiThread reads interval on each note through chooseTheDuration, so a BPM
      // change applies from the next note: 90 BPM gives about 666.7 ms.
      interval = 1000/(user_bpm/60f);
  }
  
  public void setNoteRange() {
  // Octave 1 starts at note 0 and octave 10 ends at 127. Octaves 5-8 give 48 to 127 − 24 = 103.
  note_range_max = 127-((10-octave_max)*12);
  note_range_min = ((octave_min*12)-12);
  }
  
  /**
   * Starting re-arms init_start; stopping silences the last note on the channel it was sent on.
   */
  public void setStartStop(boolean status){
        playing=status;
            if (playing) {
              init_start = true; play_status = "playing";
            } else {
              play_status = "stopped"; if (output != null) output.sendNoteOff( previous_midi_out, previous_note, 0 ); 
            }
           t2.setValue("[space] = stop / start ("+play_status+")");
  }
  
  public void chooseTheNote(){
          // MAP THE BRIGHTEST X POSITION ONTO THE NOTE RANGE
      if ( mirror_on ){
            // Maps x linearly onto the note range, using width − x when mirrored. With range 0-127
            // and x = 320 of 640, noteValue is 63.
            noteValue = (int)(((float)(width-brightestX)/width)*(note_range_max-note_range_min))+note_range_min;
      } else {
        noteValue = (int)(((float)brightestX/width)*(note_range_max-note_range_min))+note_range_min;
      }
          // .08333 stands for 1/12, giving the octave. The fraction left over selects the scale
          // degree below.
          octave = floor((noteValue*.08333f)); 
    
          //USE VALUE FROM SCALE_KEY FOR FUTURE NOTE PROBABILITY PARAMETERS
           if ( note_prob ) {
             // Note probabilities force the chromatic row and draw the pitch class 0-11 from the
             // note weights.
             scale_key = 4;
              scale_pos = weightedRandom( nwsum, note_weights );
           } else {
              // Scales the position within the octave onto the scale's degrees. For noteValue 66:
              // octave 5, fraction about .4998, ×6 ≈ 2.999, rounded to 3; in major that is offset
              // 5, so the note is 65 plus transposition.
              scale_pos = round(( (noteValue*.08333f)-octave ) * (scales[scale_key].length-1));
           }
  // RANDOM INSTRUCTION SET HERE
  
      if ( note_prob == false && note_rand > random(1,100) && random(1) > .5f) {
          if ( random(1) > .5f && scale_pos < scales[scale_key].length-1) {
           scale_pos =  scale_pos + (int)((scales[scale_key].length-scale_pos)*(random(1,note_rand)*.01f));
           } else if ( scale_pos > 0){
           scale_pos = scale_pos - (int)(scale_pos*(random(1,note_rand)*.01f));
          }
          }
          
          // Top row gives 127, bottom row near 0; y = 240 of 480 gives 63.
          velocity = (int)( ( (float)( height-brightestY )/height) * 127);
          the_note = scales[scale_key][scale_pos] + (octave*12) + transposition;
          // Drops whole octaves until the note fits MIDI's 0-127: 142 becomes 130 and then 118.
          while( the_note > 127) { the_note -= 12; } // reflect higher octaves down the scale
  }
  
  public void chooseTheDuration() {
          // Free mode applies only with internal sync: brighter frames give shorter gaps, floored
          // at 20 ms. Average 100 with calibration 0 gives 512 − 200 = 312 ms.
          if ( free_time && !external_sync) {
            // IN FREE MODE THE INTERVAL SHORTENS AS THE AVERAGE BRIGHTNESS RISES
            user_int = 512 - (avg_brightness * (2 + ft_calib));
              if ( user_int < 20 ) user_int = 20;
           } else {
           user_dur = nd[dur_key];
              // weightedRandom returns w.length when no running total reaches its draw; the loop
              // below caps that at the last index.
              if (dur_prob) {
                // USING weightedRandom FUNCTION TO INDEX DURATION OF NOTES
                dur_key = weightedRandom( wsum, dur_weights ); 
                  while ( dur_key > nd.length-1 ) {
                  dur_key--;
                  }
                user_dur = nd[dur_key];
                if ( dot_prob >= random(1,100) ) {
                  // Dotting multiplies by 1.5. Externally, the 3-pulse sixty-fourth is left
                  // undotted, so the count stays whole (3 × 1.5 = 4.5), while 48 becomes 72.
                  if (!external_sync) {
                  user_dur = user_dur + (user_dur * .5f);
                  } else {
                    if (dur_key < nd.length-1) user_dur = user_dur + (user_dur * .5f);
                  }
                }   
              } else if ( dotted_note ) { 
            if (!external_sync) {
              user_dur = user_dur + (user_dur * .5f);
            } else {
                    if (dur_key < nd.length-1) user_dur = user_dur + (user_dur * .5f);
                  }
           }
          // Internal gap in ms: 500 ms per quarter × .5 = 250 ms for an eighth.
          if (!external_sync) user_int = interval*user_dur;
          }
    
  }
  
  /**
   * Overwrites the given array in place with whole values 0-99 and returns that same array.
   */
  public int[] randomizeProbabilities( int[] weights ) {
  
      for ( int j = 0; j < weights.length; j++ ) {
      weights[j] = (int) random(0,100);
      }
        return weights;
  }
  
  /**
   * Walks the running total until it reaches a random value in [0, t). With weights {50, 50, 50},
   * t = 150 and a draw of 70, the totals are 50 and then 100, so it returns 1.
   */
  public int weightedRandom( int t, int[] w ) {
  
    int i = 0, n = 0;
    float r = random(0,t);
  
      for (; i < w.length; i++) {
      n += w[i];
      if (n >= r) break;
      }
  return i;
  }    
    
  public void processEvents(SyncEvent se) {
    switch(se.getStatus()) {
      // Start resets the pulse counter and waits for the next quarter boundary before the first
      // note.
      case(ShortMessage.START):
        pulseCount = pulseStart; init_start = true;
        break;
      case(ShortMessage.STOP):
        playing = false; setStartStop(playing); pulseCount = pulseStart; 
        break;
      // Every clock pulse advances the per-note pulse count, then the wrapping pulseCount.
      case(ShortMessage.TIMING_CLOCK):
        durPC = processExternalSync(durPC);
        // WRAP THE PULSE COUNT EVERY 8 QUARTER NOTES
        if (pulseCount == pulses_per_quarter*8) {
        // After 8 quarters (384 pulses) the counter goes back to 0 and is incremented to 1, so it
        // cycles 1-384.
        pulseCount = pulseStart-1;
        }
        pulseCount++;
        break;
    }
  }
  
  // ALL NOTES OFF (CC 123) ON ALL 16 CHANNELS
  public void stopAllNotes() {
  if (output != null) {
    // CC 123 is All Notes Off, sent on channels 0-15.
    for (int i = 0; i < 16; i++) {
      output.sendController(i, 123, 1);
    }
    }
  }
  
  public void playTheNote() {
    if (playing) {
    // The previous note is released before the next is chosen, so at most one note from this
    // sketch sounds unless the synth holds it with sustain. Callers check that output is set.
    output.sendNoteOff( previous_midi_out, previous_note, 0 );
     chooseTheNote();
     valid = output.sendNoteOn( midi_out, the_note, velocity );
    previous_note = the_note;
    previous_midi_out = midi_out;
    }
  }
  
  /**
   * pc counts pulses since the last note and is returned to be stored in durPC. At pc 1 the next
   * duration is chosen; when pc equals user_dur the note plays and pc restarts at 1. A quarter
   * therefore plays every 48 pulses.
   */
  public int processExternalSync(int pc) {
    if (playing && output != null) {
     if ( pc == 1) {
       chooseTheDuration();
      }
    // After a start or mode change, the first note waits for pulseCount to reach a multiple of 48.
    if (!init_start) { 
               if ( pc == user_dur ) 
               { 
               pc = 1; playTheNote();
                 } else { 
                pc++;
                 }
            } else { 
            // ON START WAIT FOR A QUARTER NOTE BOUNDARY
            if ( pulseCount % pulses_per_quarter == 0 ) {
                pc = 1; 
              playTheNote();
              init_start = false;
            } else {
              pc++;
            }
            }
          }
      return pc;
  }
  
  @Override
  public void stop()
  {
  // Ends the MidiThread loop so it stops sending when the sketch closes.
  if ( midi != null )
  {
  midi.isActive = false;
  }
  super.stop();
  }
  
  /**
   * Timing loop for internal sync; it reads and writes the sketch's shared fields directly.
   */
  class MidiThread extends Thread {
  
  long previousTime;
  /**
   * Volatile so a change from the UI thread is seen by the running loop.
   */
  volatile boolean isActive = true;
  
    MidiThread(double _BPM) {
      // Sets the sketch's shared interval from the BPM it was created with.
      interval = 1000f / (_BPM/60f);
      previousTime = System.nanoTime();    
    }
  
    public void run() {
  
  try {
    while ( isActive ) {
          if (playing && output != null && !external_sync) {
    
         // Busy-waits until user_int ms have passed since the last note; elapsed nanoseconds ×
         // .000001 gives ms. After a pause, that time has already passed, so the first note plays
         // at once.
         chooseTheDuration();
          // BUSY-WAIT UNTIL THE NOTE INTERVAL HAS PASSED
          for (double ddtime = (System.nanoTime() - previousTime) * .000001f ; ddtime < user_int ; ddtime = (System.nanoTime() - previousTime) * .000001f ) {
          
          }
           playTheNote();
           // The busy-wait has already used up user_int, so the remaining delay is usually zero or
           // negative and is clamped to 0.
           long newDelay = (long)(user_int - (System.nanoTime() - previousTime) * .000001f);
           previousTime = System.nanoTime();
           if (newDelay < 0) newDelay = 0;
           Thread.sleep(newDelay);
      }
      }
    } catch (InterruptedException e) { }
    }
  }
  
  
  
  // ENTRY POINT
     static public void main(String args[]) {   
     // Launches the sketch class by name with a white background behind the window.
     PApplet.main(new String[] { "--bgcolor=#FFFFFF", "GMS" });
   }
  
  }

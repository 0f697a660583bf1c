import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class BioR extends MIDlet implements CommandListener, ItemStateListener{
    private Form inputForm;
    private DateField birthDate;
    private Command calculateCommand;
    private DateField todayDate;
    private Command okCommand1;
    private Command backCommand1;
    private Command exitCommand1;
    private Form simplyBiorhythmForm;
    private Gauge mentalGauge;
    private Gauge physicalGauge;
    private Gauge emotionalGauge;
    private Command backCommand2;
    private Image lampImage;
    private Image heartImage;
    private Spacer spacer1;
    private Spacer spacer2;
    private List menuList;
    private Image helpImage;
    private Image infoImage;
    private Image playImage;
    private Command backCommand3;
    private Command exitCommand2;
    private Form aboutForm;
    private ImageItem imageItem1;
    private StringItem stringItem1;
    private StringItem registeredForItem;
    private StringItem stringItem3;
    private Command okCommand2;
    private Command earlierCommand;
    private Command laterCommand;
    private DateField calculatedDate;
    private Command itemCommand1;
    private Image regImage;
    private Form regForm;
    private TextField regEmailField;
    private TextField regCodeField;
    private Command backCommand4;
    private Command okCommand3;
    private Alert regSuccessAlert;
    private Alert regFailedAlert;
    private Alert trailExpiredAlert;
    private Command itemCommand2;
    private Image downImage;
    private Image upImage;
    private Command itemCommand3;
    private Spacer spacer3;
    private ImageItem physicalImageItem;
    private ImageItem emotionalImageItem;
    private ImageItem mentalImageItem;
    private Form helpForm;
    private StringItem helpStringItem;
    private Command okCommand4;
    private String registeredEmail;
    private int registrationCode;
    private String keyTemplate;
    private byte launchCount = 0;
    private Ticker handangoTicker;
    
    private Image[] cycleIcons = new Image[9];

    
    /**
     * Loads the stored state and shows the menu.
     */
    public BioR() {
   		loadState();
    }


    /**
     * Called by the system to indicate a command has been invoked on a particular displayable.
     * 
     * @param command the Command that was invoked
     * @param displayable the Displayable on which the command was invoked
     */
    public void commandAction(Command command, Displayable displayable) {
    	if(displayable == inputForm){
    		if(command == calculateCommand){
    			// Unregistered copies may calculate only while launchCount is 5 or less. After
    			// that, the alert replaces the results screen.
    			if(!isRegistered() && launchCount > 5){
				    getDisplay().setCurrent(get_trailExpired());
				    return;
    			}
    			// updateCycleDisplay reads todayDate, which already holds the chosen date here.
    			updateCycleDisplay();
    			// The copy is made by code, so MIDP does not call itemStateChanged for it and no
    			// second update happens.
    			get_calculatedDate().setDate(get_todayDate().getDate());
    			getDisplay().setCurrent(get_simplyBiorhythmForm());
    			return;
    		} else if(command == backCommand3){
    			getDisplay().setCurrent(get_menuList());
    			return;
    		}
     	
	    } else if(displayable == simplyBiorhythmForm){
	    	if(command == backCommand2){
	    		getDisplay().setCurrent(get_inputForm());
	    		return;
	    	} else if(command == earlierCommand){
	    		// Earlier and Later shift by exactly one day in milliseconds. Both date fields are
	    		// updated so the input form and the results form stay in step.
	    		long actual = get_calculatedDate().getDate().getTime();
	    		final Date date = new Date(actual - 86400000);
	    		// todayDate must be set before updateCycleDisplay, which reads from it.
	    		get_todayDate().setDate(date);
	    		get_calculatedDate().setDate(date);
	    		updateCycleDisplay();
	    		return;
	    	} else if(command == laterCommand){
	    		long actual = get_calculatedDate().getDate().getTime();
	    		final Date date = new Date(actual + 86400000);
	    		get_todayDate().setDate(date);
	    		get_calculatedDate().setDate(date);
	    		updateCycleDisplay();
	    		return;
	    	}
	    
	    } else if(displayable == menuList){
	        if(command == okCommand1){
	    		// The indices follow the entry order in get_menuList. Index 3 (Register) exists
	    		// only while the copy is unregistered.
	    		switch(get_menuList().getSelectedIndex()){
	    			case 0:
	    				getDisplay().setCurrent(get_inputForm());
	    				break;
	    			case 1:
	    				getDisplay().setCurrent(get_helpForm());
	    				break;
	    			case 2:
	    				getDisplay().setCurrent(get_aboutForm());
	    				break;
	    			case 3:
	    				getDisplay().setCurrent(get_regForm());
	    				break;
	    			default:
	    				break;
	    		}
	    		return;
	        } else if(command == exitCommand2){
	        	exitMIDlet();
	        	return;
	        }
	    
	    } else if(displayable == aboutForm){
	    	if(command == okCommand2){
    			getDisplay().setCurrent(get_menuList());
	    		return;
	    	}
	    
	    } else if(displayable == regForm){
	    	if(command == backCommand4){
    			getDisplay().setCurrent(get_menuList());
	    		return;
	    	} else if(command == okCommand3){
	    		// A code that is not a number stays -1.
	    		int reg = -1;
	    		// parse the reg code
	    		try {
	    		    reg = Integer.parseInt(get_regCodeField().getString().trim());
	    		} catch(NumberFormatException e){
	    			// an invalid code stays -1
	    		}
	    		// parse the email
	    		String email;
	    		// Emails of three characters or fewer are rejected without evaluating.
	    		if((email = get_regEmailField().getString().trim()) != null && email.length() > 3){
	    			int result = ExpressionEvaluator.evaluate(email, keyTemplate);
	    			if(result == reg){
	    				// registration successful
						get_menuList().delete(3);
	    				get_menuList().setSelectedFlags(new boolean[]{true, false, false});
	    				// The fields are updated here too, so isRegistered is true for the rest of
	    				// this session.
	    				saveRegistration(email, reg);
	    			    // After the alert is dismissed, the menu is shown. On failure, the
	    			    // registration form is shown again.
	    			    getDisplay().setCurrent(get_regSuccess(), get_menuList());
	    			    return;
	    			}
	    		}
	    		// registration failed
	    		getDisplay().setCurrent(get_regFailed(), get_regForm());
	    		return;
	    	}
	    
	    } else if(displayable == helpForm){
	    	if(command == okCommand4){
				getDisplay().setCurrent(get_menuList());
	    		return;
	    	}
	    }
	    
	    
	
	}

    /**
     * Updates the gauges and trend icons for the selected date.
     */
    private void updateCycleDisplay() {
		// calculate the percentages
		final long physicalPercentage = computeCycleValue(get_birthDate().getDate(), get_todayDate().getDate(), 23);
		// Cycle values run from -100 to +100, so adding 100 maps them onto the gauge range of 0 to
		// 200.
		get_physicalGauge().setValue((int)physicalPercentage + 100);
		final long physicalTrend = computeCycleTrend(get_birthDate().getDate(), get_todayDate().getDate(), 23);
		// Trend values between -10 and +10 count as flat. Each cycle uses three icons in a row:
		// the first for flat, the second for falling and the third for rising.
		if(physicalTrend >= 10){
			// Physical uses icons 0 to 2, emotional 3 to 5 and mental 6 to 8, matching their order
			// in the strip loaded by loadCycleIcons.
			get_physicalImageItem().setImage(cycleIcons[2]);
		}else if(physicalTrend <= -10){
			get_physicalImageItem().setImage(cycleIcons[1]);
		}else{
			get_physicalImageItem().setImage(cycleIcons[0]);
		}
		final long emotionalPercentage = computeCycleValue(get_birthDate().getDate(), get_todayDate().getDate(), 28);
		get_emotionalGauge().setValue((int)emotionalPercentage + 100);
		final long emotionalTrend = computeCycleTrend(get_birthDate().getDate(), get_todayDate().getDate(), 28);
		if(emotionalTrend >= 10){
			get_emotionalImageItem().setImage(cycleIcons[5]);
		}else if(emotionalTrend <= -10){
			get_emotionalImageItem().setImage(cycleIcons[4]);
		}else{
			get_emotionalImageItem().setImage(cycleIcons[3]);
		}
		final long mentalPercentage = computeCycleValue(get_birthDate().getDate(), get_todayDate().getDate(), 33);
		get_mentalGauge().setValue((int)mentalPercentage + 100);
		final long mentalTrend = computeCycleTrend(get_birthDate().getDate(), get_todayDate().getDate(), 33);
		if(mentalTrend >= 10){
			get_mentalImageItem().setImage(cycleIcons[8]);
		}else if(mentalTrend <= -10){
			get_mentalImageItem().setImage(cycleIcons[7]);
		}else{
			get_mentalImageItem().setImage(cycleIcons[6]);
		}
	}
    
    
    /**
     * Runs from the constructor, before startApp. The order matters: registration is read first
     * because the trial counter and the menu both depend on isRegistered. The icons are loaded
     * before any cycle display can use them.
     */
    private void loadState(){
    	// These defaults stay in effect when store "r" is absent, has fewer than two records, or
    	// cannot be read.
    	registeredEmail = "TESTVERSION";
    	registrationCode = -1;
    	// registration key expression (placeholder)
    	char[] key = {'K', 'E', 'Y', '_', 'T', 'E', 'M', 'P', 'L', 'A', 'T', 'E'};
    	// keyTemplate is passed to ExpressionEvaluator.evaluate both here and on registration.
    	// Changing it changes which codes match a stored email.
    	keyTemplate = new String(key);
    	
		RecordStore store = null;
		try {
		    // Opening with create = false throws RecordStoreNotFoundException when no registration
		    // was ever saved. That case is expected and stays silent below.
		    if ((store = RecordStore.openRecordStore("r", false)) != null && store.getNumRecords() >= 2) {
		    	// Record 1 holds the email bytes and record 2 the code as a 4-byte int, in the
		    	// order saveRegistration adds them. Both use the platform default encoding.
		    	String email = new String(store.getRecord(1));
		    	DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(2)));
		    	int registration = dis.readInt();
		    	registrationCode = registration;
		    	registeredEmail = email;
		    }
		} catch (RecordStoreException e) {
		    if(!(e instanceof RecordStoreNotFoundException) && !(e instanceof InvalidRecordIDException)){
		    	e.printStackTrace();
		    }
		} catch (IndexOutOfBoundsException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		} finally {
		    try {
		        if(store != null){
		        	store.closeRecordStore();
		        }
		    } catch (RecordStoreNotOpenException e){
		    } catch (RecordStoreException e) {}
		}
		
		// first the trail events
		if(!isRegistered()){
			store = null;
			try {
				store = RecordStore.openRecordStore("c", true);
				
			    // On a first launch, record 1 is created so destroyApp can later overwrite it with
			    // setRecord(1, ...).
			    if(store.getNumRecords() == 0){
			    	byte[] data = new byte[1];
			    	data[0] = (byte) 1;
					store.addRecord(data, 0, data.length);
					launchCount = data[0];
			
			    } else {
				    // launch count available
					byte[] data = store.getRecord(1);
				    // Each later launch reads the stored count and adds one. destroyApp writes the
				    // new value back.
				    launchCount = data[0];
				    launchCount++;
			    }
					
			} catch (RecordStoreException e) {
				if(!(e instanceof InvalidRecordIDException)){
					e.printStackTrace();
				}
			} finally {
			    try {
			        if(store != null){
			        	store.closeRecordStore();
			        }
			    } catch (RecordStoreNotOpenException e){
			    } catch (RecordStoreException e) {}
			}
		}
		
		// load all images of the cycle indicators
		loadCycleIcons();
		
		// show the menu
		getDisplay().setCurrent(get_menuList());
	}
	
	
	/**
     * Checks whether the stored registration code matches the stored email.
     */
	public boolean isRegistered(){
		// A null or empty email never counts as registered. Otherwise the code stored with the
		// email must equal the value evaluated from that email.
		if(registeredEmail != null && !registeredEmail.equals("")){
			int result = ExpressionEvaluator.evaluate(registeredEmail, keyTemplate);
			if(result == registrationCode){
				return true;
			}
		}
		return false;
    }


	/**
     * Returns an initiliazed instance of inputForm component.
     * 
     * @return the initialized component instance
     */
    public Form get_inputForm() {
        if (inputForm == null) {
            inputForm = new Form(Localization.localize("Biorhythm"), new Item[]{
                get_birthDate(),
                get_todayDate()                
            });
            inputForm.addCommand(get_calculateCommand());
            inputForm.addCommand(get_backCommand3());
            inputForm.setCommandListener(this);
        }
        return inputForm;
    }

    /**
     * Returns an initiliazed instance of birthDate component.
     * 
     * @return the initialized component instance
     */
    public DateField get_birthDate() {
        if (birthDate == null) {
            birthDate = new DateField(Localization.localize("Date_of_birth"), DateField.DATE);
            birthDate.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        
		    // Restore the state of the RMS.
    		RecordStore recordStore = null;
    		boolean dateLoaded = false;
    		try {
    			// The store "settings" holds one record: the birth date as milliseconds in an
    			// 8-byte long, written by destroyApp.
    			recordStore = RecordStore.openRecordStore("settings", true);
    			
    			if(recordStore.getNumRecords() > 0){
    				try {
    					byte[] b = recordStore.getRecord(1);
    					DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
    					long bday = dis.readLong();
	    				birthDate.setDate(new Date(bday));
	    				dateLoaded = true;
    					
    				} catch (RecordStoreNotOpenException e) {
    					e.printStackTrace();
    				} catch (InvalidRecordIDException e) {
    					e.printStackTrace();
    				} catch (RecordStoreException e) {
    					e.printStackTrace();
    				} catch (IOException e) {
						e.printStackTrace();
					}
    			}
				    
    		} catch (RecordStoreException e) {
    			e.printStackTrace();
    		} finally {
    			if (recordStore != null) {
    				try {
						recordStore.closeRecordStore();
					} catch (RecordStoreNotOpenException e) {
						e.printStackTrace();
					} catch (RecordStoreException e) {
						e.printStackTrace();
					}
    			}
    		}
    		
			// With no stored date or a failed read, the birth date defaults to now.
			if(!dateLoaded){
				birthDate.setDate(new Date());
			}
        }
        return birthDate;
    }

    /**
     * Returns an initiliazed instance of calculateCommand component.
     * 
     * @return the initialized component instance
     */
    public Command get_calculateCommand() {
        if (calculateCommand == null) {
            calculateCommand = new Command(Localization.localize("Calculate"), null, Command.OK, 1);
        }
        return calculateCommand;
    }

    /**
     * Returns an initiliazed instance of todayDate component.
     * 
     * @return the initialized component instance
     */
    public DateField get_todayDate() {
        if (todayDate == null) {
            todayDate = new DateField(Localization.localize("Calculate_for"), DateField.DATE);
            todayDate.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            // The target date starts as the current date each time the field is built.
            todayDate.setDate(new Date());
        }
        return todayDate;
    }


    /**
     * Returns an initiliazed instance of simplyBiorhythmForm component.
     * 
     * @return the initialized component instance
     */
    public Form get_simplyBiorhythmForm() {
        if (simplyBiorhythmForm == null) {
            simplyBiorhythmForm = new Form(Localization.localize("Biorhythm"), new Item[]{
                get_calculatedDate(),
                get_spacer3(),
                get_physicalImageItem(),
                get_physicalGauge(),
                get_spacer1(),
                get_emotionalImageItem(),
                get_emotionalGauge(),
                get_spacer2(),
                get_mentalImageItem(),
                get_mentalGauge()
            });
            simplyBiorhythmForm.addCommand(get_backCommand2());
            simplyBiorhythmForm.addCommand(get_laterCommand());
            simplyBiorhythmForm.addCommand(get_earlierCommand());
            simplyBiorhythmForm.setCommandListener(this);
            // Lets a direct edit of calculatedDate redraw the cycles through itemStateChanged.
            simplyBiorhythmForm.setItemStateListener(this);
        }
        return simplyBiorhythmForm;
    }

    /**
     * Returns an initiliazed instance of physicalGauge component.
     * 
     * @return the initialized component instance
     */
    public Gauge get_physicalGauge() {
        if (physicalGauge == null) {
            // A non-interactive gauge with range 0 to 200. updateCycleDisplay shifts cycle values
            // by 100 to fit it.
            physicalGauge = new Gauge("", false, 200, 0);
            physicalGauge.setLayout(Item.LAYOUT_TOP | Item.LAYOUT_EXPAND);
        }
        return physicalGauge;
    }

    /**
     * Returns an initiliazed instance of okCommand1 component.
     * 
     * @return the initialized component instance
     */
    public Command get_okCommand1() {
        if (okCommand1 == null) {
            okCommand1 = new Command(Localization.localize("OK"), Command.OK, 1);
        }
        return okCommand1;
    }

    /**
     * Returns an initiliazed instance of backCommand1 component.
     * 
     * @return the initialized component instance
     */
    public Command get_backCommand1() {
        if (backCommand1 == null) {
            backCommand1 = new Command("Back", Command.BACK, 1);
        }
        return backCommand1;
    }

    /**
     * Returns an initiliazed instance of exitCommand1 component.
     * 
     * @return the initialized component instance
     */
    public Command get_exitCommand1() {
        if (exitCommand1 == null) {
            exitCommand1 = new Command(Localization.localize("Exit"), Command.EXIT, 1);
        }
        return exitCommand1;
    }

    /**
     * Returns an initiliazed instance of emotionalGauge component.
     * 
     * @return the initialized component instance
     */
    public Gauge get_emotionalGauge() {
        if (emotionalGauge == null) {
            emotionalGauge = new Gauge("", false, 200, 0);
            emotionalGauge.setLayout(Item.LAYOUT_TOP | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_EXPAND);
        }
        return emotionalGauge;
    }

    /**
     * Returns an initiliazed instance of mentalGauge component.
     * 
     * @return the initialized component instance
     */
    public Gauge get_mentalGauge() {
        if (mentalGauge == null) {
        	mentalGauge = new Gauge("", false, 200, 0);
            mentalGauge.setLayout(Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_EXPAND);
        }
        return mentalGauge;
    }

    /**
     * Returns an initiliazed instance of backCommand2 component.
     * 
     * @return the initialized component instance
     */
    public Command get_backCommand2() {
        if (backCommand2 == null) {
            backCommand2 = new Command(Localization.localize("Back"), Command.BACK, 1);
        }
        return backCommand2;
    }

    /**
     * Returns an initiliazed instance of lampImage component.
     * 
     * @return the initialized component instance
     */
    public Image get_lampImage() {
        if (lampImage == null) {
            try {
                lampImage = Image.createImage("/lamp.png");
            } catch (java.io.IOException e) {}
        }
        return lampImage;
    }

    /**
     * Returns an initiliazed instance of heartImage component.
     * 
     * @return the initialized component instance
     */
    public Image get_heartImage() {
        if (heartImage == null) {
            try {
                heartImage = Image.createImage("/heart.png");
            } catch (java.io.IOException e) {}
        }
        return heartImage;
    }

    /**
     * Returns an initiliazed instance of spacer1 component.
     * 
     * @return the initialized component instance
     */
    public Spacer get_spacer1() {
        if (spacer1 == null) {
            // A 1000-pixel minimum width, far wider than a phone screen, so the spacer takes a row
            // of its own as a thin gap.
            spacer1 = new Spacer(1000, 1);
        }
        return spacer1;
    }

    /**
     * Returns an initiliazed instance of spacer2 component.
     * 
     * @return the initialized component instance
     */
    public Spacer get_spacer2() {
        if (spacer2 == null) {
            spacer2 = new Spacer(1000, 1);
        }
        return spacer2;
    }


    /**
     * Returns an initiliazed instance of menuList component.
     * 
     * @return the initialized component instance
     */
    public List get_menuList() {
        if (menuList == null) {
            menuList = new List(Localization.localize("Biorhythm"), Choice.IMPLICIT, new String[]{
                Localization.localize("Biorhythm"),
                Localization.localize("Help"),
                Localization.localize("About"),
                Localization.localize("Register")                
            }, new Image[]{
                get_playImage(),
                get_helpImage(),
                get_infoImage(),
                get_regImage()
            });
            menuList.addCommand(get_exitCommand2());
            menuList.setCommandListener(this);
            // All four entries start unselected, before the possible delete below.
            menuList.setSelectedFlags(new boolean[]{false, false, false, false});
            menuList.setSelectCommand(get_okCommand1());
            // A registered copy never shows the Register entry, so index 3 is not reachable in
            // commandAction.
            if(isRegistered()){
            	menuList.delete(3);
            }
        }
        return menuList;
    }

    /**
     * Returns an initiliazed instance of helpImage component.
     * 
     * @return the initialized component instance
     */
    public Image get_helpImage() {
        if (helpImage == null) {
            try {
                helpImage = Image.createImage("/help.png");
            } catch (java.io.IOException e) {}
        }
        return helpImage;
    }

    /**
     * Returns an initiliazed instance of infoImage component.
     * 
     * @return the initialized component instance
     */
    public Image get_infoImage() {
        if (infoImage == null) {
            try {
                infoImage = Image.createImage("/info.png");
            } catch (java.io.IOException e) {}
        }
        return infoImage;
    }

    /**
     * Returns an initiliazed instance of playImage component.
     * 
     * @return the initialized component instance
     */
    public Image get_playImage() {
        if (playImage == null) {
            try {
                playImage = Image.createImage("/play.png");
            } catch (java.io.IOException e) {}
        }
        return playImage;
    }

    /**
     * Returns an initiliazed instance of backCommand3 component.
     * 
     * @return the initialized component instance
     */
    public Command get_backCommand3() {
        if (backCommand3 == null) {
            backCommand3 = new Command(Localization.localize("Back"), Command.BACK, 1);
        }
        return backCommand3;
    }

    /**
     * Returns an initiliazed instance of exitCommand2 component.
     * 
     * @return the initialized component instance
     */
    public Command get_exitCommand2() {
        if (exitCommand2 == null) {
            exitCommand2 = new Command(Localization.localize("Exit"), Command.EXIT, 1);
        }
        return exitCommand2;
    }

    /**
     * Returns an initiliazed instance of aboutForm component.
     * 
     * @return the initialized component instance
     */
    public Form get_aboutForm() {
        if (aboutForm == null) {
            aboutForm = new Form(Localization.localize("About"), new Item[]{
                get_imageItem1(),
                get_stringItem1(),
                get_registeredForItem(),
                get_stringItem3()
            });
            aboutForm.addCommand(get_okCommand2());
            aboutForm.setCommandListener(this);
            // The text is set only when the form is first built. The current registeredEmail is
            // read at that moment.
            get_registeredForItem().setText(registeredEmail);
        }
        return aboutForm;
    }

    /**
     * Returns an initiliazed instance of imageItem1 component.
     * 
     * @return the initialized component instance
     */
    public ImageItem get_imageItem1() {
        if (imageItem1 == null) {
            imageItem1 = new ImageItem("", null, Item.LAYOUT_NEWLINE_AFTER, null);
        }
        return imageItem1;
    }

    /**
     * Returns an initiliazed instance of stringItem1 component.
     * 
     * @return the initialized component instance
     */
    public StringItem get_stringItem1() {
        if (stringItem1 == null) {
            stringItem1 = new StringItem("Pocketware Biorhythm", "\nVersion " + getAppProperty("MIDlet-Version") + " Build 1");
            stringItem1.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        }
        return stringItem1;
    }

    /**
     * Returns an initiliazed instance of registeredForItem component.
     * 
     * @return the initialized component instance
     */
    public StringItem get_registeredForItem() {
        if (registeredForItem == null) {
            registeredForItem = new StringItem(Localization.localize("Registered_for"), "");
            registeredForItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        }
        return registeredForItem;
    }

    /**
     * Returns an initiliazed instance of stringItem3 component.
     * 
     * @return the initialized component instance
     */
    public StringItem get_stringItem3() {
        if (stringItem3 == null) {
            stringItem3 = new StringItem("", "Copyright \u00A9 2006 Alex Sample. "+Localization.localize("All_rights_reserved")+"\nwww.pocketware.example");
        }
        return stringItem3;
    }

    /**
     * Returns an initiliazed instance of okCommand2 component.
     * 
     * @return the initialized component instance
     */
    public Command get_okCommand2() {
        if (okCommand2 == null) {
            okCommand2 = new Command(Localization.localize("Back"), Command.BACK, 1);
        }
        return okCommand2;
    }

    /**
     * Returns an initiliazed instance of earlierCommand component.
     * 
     * @return the initialized component instance
     */
    public Command get_earlierCommand() {
        if (earlierCommand == null) {
            earlierCommand = new Command(Localization.localize("Earlier"), Command.SCREEN, 1);
        }
        return earlierCommand;
    }

    /**
     * Returns an initiliazed instance of laterCommand component.
     * 
     * @return the initialized component instance
     */
    public Command get_laterCommand() {
        if (laterCommand == null) {
            laterCommand = new Command(Localization.localize("Later"), Command.SCREEN, 1);
        }
        return laterCommand;
    }

    /**
     * Returns an initiliazed instance of calculatedDate component.
     * 
     * @return the initialized component instance
     */
    public DateField get_calculatedDate() {
        if (calculatedDate == null) {
            calculatedDate = new DateField("", DateField.DATE);
            calculatedDate.setLayout(Item.LAYOUT_CENTER);
        }
        return calculatedDate;
    }

    /**
     * Returns an initiliazed instance of itemCommand1 component.
     * 
     * @return the initialized component instance
     */
    public Command get_itemCommand1() {
        if (itemCommand1 == null) {
            itemCommand1 = new Command("Item", Command.ITEM, 1);
        }
        return itemCommand1;
    }

    /**
     * Returns an initiliazed instance of regImage component.
     * 
     * @return the initialized component instance
     */
    public Image get_regImage() {
        if (regImage == null) {
            try {
                regImage = Image.createImage("/reg.png");
            } catch (java.io.IOException e) {}
        }
        return regImage;
    }

    /**
     * Returns an initiliazed instance of regForm component.
     * 
     * @return the initialized component instance
     */
    public Form get_regForm() {
        if (regForm == null) {
            regForm = new Form(Localization.localize("Register"), new Item[]{
                get_regEmailField(),
                get_regCodeField()
            });
            regForm.addCommand(get_backCommand4());
            regForm.addCommand(get_okCommand3());
            regForm.setCommandListener(this);
        }
        return regForm;
    }

    /**
     * Returns an initiliazed instance of regEmailField component.
     * 
     * @return the initialized component instance
     */
    public TextField get_regEmailField() {
        if (regEmailField == null) {
            regEmailField = new TextField(Localization.localize("Email"), null, 120, TextField.ANY);
        }
        return regEmailField;
    }

    /**
     * Returns an initiliazed instance of regCodeField component.
     * 
     * @return the initialized component instance
     */
    public TextField get_regCodeField() {
        if (regCodeField == null) {
            regCodeField = new TextField(Localization.localize("Reg_code"), null, 120, TextField.ANY);
        }
        return regCodeField;
    }

    /**
     * Returns an initiliazed instance of backCommand4 component.
     * 
     * @return the initialized component instance
     */
    public Command get_backCommand4() {
        if (backCommand4 == null) {
            backCommand4 = new Command(Localization.localize("Back"), Command.BACK, 1);
        }
        return backCommand4;
    }

    /**
     * Returns an initiliazed instance of okCommand3 component.
     * 
     * @return the initialized component instance
     */
    public Command get_okCommand3() {
        if (okCommand3 == null) {
            okCommand3 = new Command(Localization.localize("OK"), Command.OK, 1);
        }
        return okCommand3;
    }


    /**
     * Returns an initiliazed instance of regSuccessAlert component.
     * 
     * @return the initialized component instance
     */
    public Alert get_regSuccess() {
        if (regSuccessAlert == null) {
            regSuccessAlert = new Alert(Localization.localize("Registration_success_title"), Localization.localize("Registration_success_text"), null, AlertType.INFO);
            regSuccessAlert.setTimeout(Alert.FOREVER);
        }
        return regSuccessAlert;
    }

    /**
     * Returns an initiliazed instance of regFailedAlert component.
     * 
     * @return the initialized component instance
     */
    public Alert get_regFailed() {
        if (regFailedAlert == null) {
            regFailedAlert = new Alert(Localization.localize("Registration_failed_title"), Localization.localize("Registration_failed_text"), null, AlertType.WARNING);
            regFailedAlert.setTimeout(Alert.FOREVER);
        }
        return regFailedAlert;
    }

    /**
     * Returns an initiliazed instance of trailExpiredAlert component.
     * 
     * @return the initialized component instance
     */
    public Alert get_trailExpired() {
        if (trailExpiredAlert == null) {
            trailExpiredAlert = new Alert(Localization.localize("Trail_expired_title"), Localization.localize("Trail_expired_text"), null, AlertType.WARNING);
            trailExpiredAlert.setTimeout(Alert.FOREVER);
        }
        return trailExpiredAlert;
    }

    /**
     * Returns an initiliazed instance of itemCommand2 component.
     * 
     * @return the initialized component instance
     */
    public Command get_itemCommand2() {
        if (itemCommand2 == null) {
            itemCommand2 = new Command("Item", Command.ITEM, 1);
        }
        return itemCommand2;
    }

    /**
     * Returns an initiliazed instance of downImage component.
     * 
     * @return the initialized component instance
     */
    public Image get_downImage() {
        if (downImage == null) {
            try {
                downImage = Image.createImage("/down.png");
            } catch (java.io.IOException e) {}
        }
        return downImage;
    }

    /**
     * Returns an initiliazed instance of upImage component.
     * 
     * @return the initialized component instance
     */
    public Image get_upImage() {
        if (upImage == null) {
            try {
                upImage = Image.createImage("/up.png");
            } catch (java.io.IOException e) {}
        }
        return upImage;
    }

    /**
     * Returns an initiliazed instance of itemCommand3 component.
     * 
     * @return the initialized component instance
     */
    public Command get_itemCommand3() {
        if (itemCommand3 == null) {
            itemCommand3 = new Command("Item", Command.ITEM, 1);
        }
        return itemCommand3;
    }

    /**
     * Returns an initiliazed instance of spacer3 component.
     * 
     * @return the initialized component instance
     */
    public Spacer get_spacer3() {
        if (spacer3 == null) {
            spacer3 = new Spacer(1000, 1);
        }
        return spacer3;
    }

    /**
     * Returns an initiliazed instance of physicalImageItem component.
     * 
     * @return the initialized component instance
     */
    public ImageItem get_physicalImageItem() {
        if (physicalImageItem == null) {
            physicalImageItem = new ImageItem(Localization.localize("Physical"), null, ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_BOTTOM | ImageItem.LAYOUT_NEWLINE_BEFORE, null);
        }
        return physicalImageItem;
    }

    /**
     * Returns an initiliazed instance of emotionalImageItem component.
     * 
     * @return the initialized component instance
     */
    public ImageItem get_emotionalImageItem() {
        if (emotionalImageItem == null) {
            emotionalImageItem = new ImageItem(Localization.localize("Emotional"), null, ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_BOTTOM | ImageItem.LAYOUT_NEWLINE_BEFORE, null);
        }
        return emotionalImageItem;
    }

    /**
     * Returns an initiliazed instance of mentalImageItem component.
     * 
     * @return the initialized component instance
     */
    public ImageItem get_mentalImageItem() {
        if (mentalImageItem == null) {
            mentalImageItem = new ImageItem(Localization.localize("Mental"), null, Item.LAYOUT_DEFAULT, null);
        }
        return mentalImageItem;
    }

    /**
     * Returns an initiliazed instance of helpForm component.
     * 
     * @return the initialized component instance
     */
    public Form get_helpForm() {
        if (helpForm == null) {
            helpForm = new Form(Localization.localize("Help"), new Item[]{
                get_helpStringItem()
            });
            helpForm.addCommand(get_okCommand4());
            helpForm.setCommandListener(this);
        }
        return helpForm;
    }

    /**
     * Returns an initiliazed instance of helpStringItem component.
     * 
     * @return the initialized component instance
     */
    public StringItem get_helpStringItem() {
        if (helpStringItem == null) {
            helpStringItem = new StringItem("", Localization.localize("Help_text"));
        }
        return helpStringItem;
    }

    /**
     * Returns an initiliazed instance of okCommand4 component.
     * 
     * @return the initialized component instance
     */
    public Command get_okCommand4() {
        if (okCommand4 == null) {
            okCommand4 = new Command(Localization.localize("Back"), Command.BACK, 1);
        }
        return okCommand4;
    }

    /**
     * Returns an initiliazed instance of handangoTicker component.
     * 
     * @return the initialized component instance
     */
    public Ticker get_handangoTicker() {
        if (handangoTicker == null) {
            handangoTicker = new Ticker(Localization.localize("Handango_full_version_link"));
        }
        return handangoTicker;
    }

    
    /**
     * Returns a display instance.
     * 
     * @return the display instance.
     */
    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    /**
     * Exits MIDlet.
     */
    public void exitMIDlet() {
        // destroyApp(true) runs before notifyDestroyed, so the birth date and launch count are
        // saved on exit.
        getDisplay().setCurrent(null);
        destroyApp(true);
        notifyDestroyed();
    }

	/**
	 * Called when MIDlet is started.
	 */
    public void startApp() {
    }

	/**
	 * Called when MIDlet is paused.
	 */
    public void pauseApp() {
    }

	/**
	 * Called to signal the MIDlet to terminate.
	 *
	 * @param unconditional if true, then the MIDlet has to be
	 * unconditionally terminated and all resources has to be released.
	 */
    public void destroyApp(boolean unconditional) {
		// Save the state of the screen to RMS.
		RecordStore recordStore = null;
		try {
    		ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// Calling get_birthDate here builds the field, reading the store, if it was never
			// shown. Otherwise the date saved is the one on screen. The store is opened after
			// this, as the field's own close would close it.
			dos.writeLong(get_birthDate().getDate().getTime());
		    dos.flush();
			byte[] data = bos.toByteArray();
			recordStore = RecordStore.openRecordStore("settings", true);
			
			// setRecord keeps the birth date at record ID 1, where get_birthDate reads it.
			// addRecord is used only for an empty store.
			if(recordStore.getNumRecords() > 0){
				recordStore.setRecord(1, data, 0, data.length);
			} else {
				recordStore.addRecord(data, 0, data.length);
			}
			
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (RecordStoreNotOpenException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
			}
		}
		
		// save trial state of application
		if(!isRegistered()){
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore("c", true);

				byte[] data = new byte[1];
			    // The count is stored as one byte, the same width loadState reads back.
			    data[0] = launchCount;
				// Record 1 was created by loadState on the first launch.
				store.setRecord(1, data, 0, data.length);
					
			} catch (RecordStoreException e) {
				e.printStackTrace();
			} finally {
			    try {
			        if(store != null){
			        	store.closeRecordStore();
			        }
			    } catch (RecordStoreNotOpenException e){
			    } catch (RecordStoreException e) {}
			}
		}
    }
    
    
    /**
     * Calculates a specific cycle
     * 
     * @param d1 the birth date
     * @param d2 the date to compare (assumed to be today)
     * @param days the amount of days for this cycle to pass
     * @return the cycle value between -100 and +100.
     */
    private static long computeCycleValue(Date d1, Date d2, int days){
    	// calculate day count
    	long diff = d2.getTime() - d1.getTime();
    	// 86400000 is 24 * 60 * 60 * 1000, the milliseconds in a day. Long division truncates
    	// toward zero, so a partial day is dropped.
    	long totalDays = diff / 86400000;
    	// The position within the cycle, from 0 to days - 1. If the date lies before the birth
    	// date, Java's remainder takes the sign of the dividend, so the position is negative.
    	long leftOver = totalDays % days;
    	
    	// These steps build an angle from leftOver out of days and take its sine, scaled to
    	// hundredths. For example, days = 23 and totalDays = 1000 give leftOver = 1000 - 43 * 23 =
    	// 11. That is about 3.005 rad, sin is about 0.136, and the result is 14.
    	FixedPoint value = new FixedPoint(FixedPoint.PI);
    	value.multiplyRaw(leftOver * 2);
    	value.divideByInt(days);
    	// If sin throws, the stack trace is printed and the scaling goes on with whatever value is
    	// left.
    	try {
    		value.sin();
    	} catch (Exception e){
    		e.printStackTrace();
    	}
    	value.multiplyByInt(100);
    	return value.round();
    }
    
    /**
     * Calculates the trend of a specific cycle
     * 
     * @param d1 the birth date
     * @param d2 the date to compare (assumed to be today)
     * @param days the amount of days for this cycle to pass
     * @return integer between -100 and +100 where negative values mean a downward trend and
     * positive values an upward trend.
     */
    private static long computeCycleTrend(Date d1, Date d2, int days){
    	// calculate day count
    	long diff = d2.getTime() - d1.getTime();
    	long totalDays = diff / 86400000;
    	// The same day count and position as computeCycleValue, so the two results describe the
    	// same point of the cycle.
    	long leftOver = totalDays % days;
    	
    	// Cosine of the same angle is the slope of the sine curve. Positive means the value is
    	// rising. For leftOver = 11 of 23, cos is about -0.99, giving -99, which shows the falling
    	// icon.
    	FixedPoint value = new FixedPoint(leftOver * 2);
    	value.divideByInt(days);
    	value.multiply(FixedPoint.PI);
    	try{
	    	value.cos();
    	} catch (Exception e){
    		e.printStackTrace();
    	}
    	value.multiplyByInt(100);
    	return value.round();
    }
	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.ItemStateListener#itemStateChanged(javax.microedition.lcdui.Item)
	 */
	public void itemStateChanged(Item item) {
		if(item == calculatedDate){
			// The equality check skips the update when the date has not changed.
			if(!calculatedDate.getDate().equals(get_todayDate().getDate())){
				// todayDate is updated first because updateCycleDisplay reads it.
				get_todayDate().setDate(calculatedDate.getDate());
				updateCycleDisplay();
			}
		}
	}


	/**
	 * Saves the registration information to the rms.
	 * @param email the email
	 * @param code the code
	 */
	private void saveRegistration(String email, int code) {
		// The fields change before the store is written, so a failed write still leaves this
		// session registered.
		this.registeredEmail = email;
		this.registrationCode = code;
		
		try {
			// In a new store, these two addRecord calls give IDs 1 and 2, the IDs loadState reads.
			RecordStore store = RecordStore.openRecordStore("r", true);
			ByteArrayOutputStream boas = new ByteArrayOutputStream(email.length());
			OutputStreamWriter osw = new OutputStreamWriter(boas);
			osw.write(email);
			osw.flush();
			byte[] emailData = boas.toByteArray();
			store.addRecord(emailData, 0, emailData.length);
			
			// The buffer is reset so the second record holds only the 4-byte code, not the email
			// bytes too.
			boas.reset();
			DataOutputStream daos = new DataOutputStream(boas);
			daos.writeInt(code);
			daos.flush();
			byte[] codeData = boas.toByteArray();
			store.addRecord(codeData, 0, codeData.length);
			
			store.closeRecordStore();
			
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	private void loadCycleIcons(){
		try {
			Image icons = Image.createImage("/bioIcons.png");
			// The strip holds nine 24x18 icons side by side, so the image must be at least 9 * 24
			// = 216 pixels wide. Icon i starts at x = i * 24, for example x = 96 for icon 4.
			for(int i = 0; i < cycleIcons.length; i++){
				// Each icon is copied into its own mutable image. The ImageItems are given these
				// images, not the whole strip.
				cycleIcons[i] = Image.createImage(24, 18);
				cycleIcons[i].getGraphics().drawRegion(icons, i * 24, 0, 24, 18, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
		} catch (IOException e){
			e.printStackTrace();
		}
	}

}

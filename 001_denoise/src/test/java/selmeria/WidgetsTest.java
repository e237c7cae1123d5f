package selmeria;

import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

/** Check box and radio button firing rules, Alert response bits, and the string tables. */
public class WidgetsTest {

	private static void click(Component c){
		c.setSize(24,20);
		c.dispatchEvent(new MouseEvent(c,MouseEvent.MOUSE_RELEASED,0,0,5,5,1,false,MouseEvent.BUTTON1));
	}

	@Test
	public void checkBoxFiresOnlyOnRealChange(){
		int[] fired={0};
		// A listener that sets the box again, as adjustCheckBoxes does, must not recurse.
		UCheckBox box=new UCheckBox(b->{fired[0]++;b.setSelected(b.isSelected());},false,true);
		box.setSelected(false);
		assertEquals(0,fired[0]);
		box.setSelected(true);
		box.setSelected(true);
		assertEquals(1,fired[0]);
		click(box);
		assertFalse(box.isSelected());
		assertEquals(2,fired[0]);
		box.setEnabled(false);
		click(box);
		assertFalse(box.isSelected());
		assertEquals(2,fired[0]);
	}

	@Test
	public void radioButtonFiresOnChangeAndClickOnlySelects(){
		int[] fired={0};
		RButton button=new RButton(b->fired[0]++,false,true);
		click(button);
		assertTrue(button.isSelected());
		click(button);
		assertTrue(button.isSelected());
		assertEquals(1,fired[0]);
		button.setSelected(false);
		button.setSelected(false);
		assertEquals(2,fired[0]);
	}

	private static void pause(int ms){
		try{Thread.sleep(ms);}catch(InterruptedException e){}
	}

	/** Runs the user's part on the event thread once the alert shows, then returns its response. */
	private static int answer(boolean twoButtons,Consumer<Alert> user){
		Thread t=new Thread(()->{
			for(int i=0;i<200;i++){
				for(Window w:Window.getWindows())
					if(w instanceof Alert&&w.isShowing()){
						// Gives Dialog.show time to enter its modal loop, as a real user would.
						pause(300);
						EventQueue.invokeLater(()->user.accept((Alert)w));
						// A user action that failed to close it leaves response 0.
						pause(10000);
						w.dispose();
						return;}
				pause(50);
			}});
		t.setDaemon(true);
		t.start();
		return twoButtons?new Alert(null,"Keep New Settings?","Keep","Cancel",true).getDialogResponse()
				:new Alert(null,"A rather long message that must wrap onto several lines of the alert, "
						+"with/a/long/path/that/has/no/spaces/at/all/and/goes/on/and/on/and/on/file.wav",true).getDialogResponse();
	}

	@Test
	public void alertResponseBits(){
		Strings.setLanguage("English");
		assertEquals(4|8,answer(true,a->{
			for(Component c:a.getComponents()){
				if(c instanceof Checkbox)
					((Checkbox)c).setState(true);
				if(c instanceof Button&&((Button)c).getLabel().equals("Cancel"))
					EventQueue.invokeLater(()->c.dispatchEvent(new ActionEvent(c,ActionEvent.ACTION_PERFORMED,"")));}}));
		assertEquals(4,answer(true,a->a.dispatchEvent(
				new KeyEvent(a,KeyEvent.KEY_PRESSED,0,0,KeyEvent.VK_ESCAPE,KeyEvent.CHAR_UNDEFINED))));
		int[] width={0};
		assertEquals(1,answer(false,a->{
			width[0]=a.getWidth();
			a.dispatchEvent(new KeyEvent(a,KeyEvent.KEY_PRESSED,0,0,KeyEvent.VK_ENTER,KeyEvent.CHAR_UNDEFINED));}));
		// The long message wraps instead of widening the alert.
		assertTrue(width[0]>0&&width[0]<520);
	}

	/** Every index that a class in either program reads is set in all three languages. */
	@Test
	public void everyUsedStringInEveryLanguage() throws Exception{
		TreeSet<Integer> used=new TreeSet<Integer>();
		Pattern call=Pattern.compile("(?<![A-Za-z])Strings\\s*\\.\\s*getString\\s*\\(\\s*(\\d+)");
		for(String dir:new String[]{"src/main/java","../002_talvitro/src/main/java"})
			try(Stream<Path> files=Files.walk(Paths.get(dir))){
				for(Path p:(Iterable<Path>)files.filter(f->f.toString().endsWith(".java"))::iterator){
					Matcher m=call.matcher(new String(Files.readAllBytes(p),"UTF-8"));
					while(m.find())
						used.add(Integer.valueOf(m.group(1)));}}
		assertTrue(used.size()>50);
		String[] english=new String[Strings.NUM_STRINGS];
		Field table=Strings.class.getDeclaredField("strings");
		table.setAccessible(true);
		for(String language:new String[]{"French","German","English"}){
			// Cleared first, so that text left over from the previous language cannot hide a gap.
			Arrays.fill((String[])table.get(null),null);
			Strings.setLanguage(language);
			for(int i:used)
				assertNotNull(language+" "+i,Strings.getString(i));
			for(int i=0;i<Strings.NUM_STRINGS;i++)
				english[i]=Strings.getString(i);}
		Strings.setLanguage("French");
		assertEquals("Annuler",Strings.getString(24));
		Strings.setLanguage("German");
		assertEquals("Abbrechen",Strings.getString(24));
		Strings.setLanguage("Klingon");
		for(int i=0;i<Strings.NUM_STRINGS;i++)
			assertEquals(english[i],Strings.getString(i));
	}
}

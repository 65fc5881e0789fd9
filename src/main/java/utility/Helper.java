package utility;

import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONObject;

public class Helper {
	public static boolean compareText(String a, String b) {
		return a.equals(b);
	}
	
	//scrive jo come una riga in fondo al file; con sovrascrivi a true il file riparte da capo
	public static void appendiFile(JSONObject jo, String path, boolean sovrascrivi) throws IOException {
		try(FileWriter fw=new FileWriter(path, !sovrascrivi)) {
			fw.write(jo.toString()+"\n");
		}
	}
}

package com.melririx.hearts;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Reads the lines that the engine stand-in prints through System.out, and passes them on. */
public final class Engine extends PrintStream
{
	private static Engine s_pOut;
	/**
	 * This list is copy-on-write because lines may be printed from threads other than the test's.
	 */
	private final List<String> m_pLines = new CopyOnWriteArrayList<String>();

	private Engine(PrintStream pOut)
	{
		// Autoflush is on, so each line reaches the wrapped stream as soon as it is printed.
		super(pOut, true);
	}

	@Override
	public void println(String sLine)
	{
		// Only lines with the prefix are recorded, but every line is still passed on.
		if (sLine != null && sLine.startsWith("engine: "))
			m_pLines.add(sLine.substring("engine: ".length()));
		super.println(sLine);
	}

	/** Starts listening, forgetting what was heard before. */
	public static void listen()
	{
		// Listening a second time does not wrap an Engine in another Engine. It wraps again only
		// if something else has replaced System.out.
		if (s_pOut == null || System.out != s_pOut)
			System.setOut(s_pOut = new Engine(System.out));
		s_pOut.m_pLines.clear();
	}

	/** The lines heard since listen(), without the "engine: " prefix; forgets them. */
	public static List<String> heard()
	{
		List<String> pLines = new ArrayList<String>(s_pOut.m_pLines);
		s_pOut.m_pLines.clear();
		return pLines;
	}

	/** Like heard(), leaving out the lines that contain sPart. */
	public static List<String> heardExcept(String sPart)
	{
		List<String> pLines = heard();
		pLines.removeIf(sLine -> sLine.contains(sPart));
		return pLines;
	}
}

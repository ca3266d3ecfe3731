package com.valrabex.cssengine;

import com.valrabex.cssengine.style.CSSQualifierIdentifier;
import com.valrabex.cssengine.style.CSSQualifierParams;
import com.valrabex.cssengine.style.Qualifier;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CSSParser {
	/**
	 * \A matches only at the start of input, so next() returns the entire input as one token.
	 */
	private static final String scannerDelimiter = "\\A"; //$NON-NLS-1$

	private static final String blankStr = ""; //$NON-NLS-1$
	
	private static final String spaceCharsReplacePatternStr = "\\s"; //$NON-NLS-1$
	private static final Pattern spaceCharsReplacePattern = Pattern.compile(spaceCharsReplacePatternStr);
	
	private static final String qualifierSplitPattern = "\\s*,\\s*"; //$NON-NLS-1$
	/**
	 * Any character outside this set, such as > or *, breaks the label, and matching resumes
	 * later; for example, in 'a > b {' only 'b' is taken.
	 */
	private static final String labelMatch = "[\\w,.#\\-\\=\"\\:\\x0b\\x20\\(\\)\\[\\]\\r\\n]+"; //$NON-NLS-1$
	/**
	 * At least one whitespace must come before {, so 'a{' never matches. The body runs up to the
	 * first }, so nested braces are not supported.
	 */
	private static final String blockPatternStr = "\\s*(" + labelMatch + ")\\s+\\{([^\\}]*?)\\}"; //$NON-NLS-1$ //$NON-NLS-2$
	
	/**
	 * The lazy match removes each comment separately. Without DOTALL, a comment that spans several
	 * lines is left in place.
	 */
	private static final String attributeLineReplacePatternStr = "/\\*.*?\\*/"; //$NON-NLS-1$
	private static final Pattern attributeLineReplacePattern = Pattern.compile(attributeLineReplacePatternStr);
	private static final String attributeLineSplitPattern = "\\s*\\;\\s*"; //$NON-NLS-1$
	private static final String attributePartsSplitPattern = "\\s*\\:\\s*"; //$NON-NLS-1$
	
	public static Collection<Qualifier> parseFile(File file) throws IOException {
		Scanner scanner = new Scanner(file);
		return parseScanner(scanner);
	}
	
	public static Collection<Qualifier> parseText(String textCSS) {
		Scanner scanner = new Scanner(textCSS);
		return parseScanner(scanner);
	}
	
	public static Collection<Qualifier> parseStream(InputStream in) {
		Scanner scanner = new Scanner(in);
		return parseScanner(scanner);
	}

	/**
	 * Blocks with the same identifier are merged into one Qualifier, and each one's attributes are
	 * added per state. Input with no tokens gives an empty collection.
	 */
	protected static Collection<Qualifier> parseScanner(Scanner scanner) {
		if(scanner == null){
			return Collections.emptyList();
		}
		// An empty input has no token, so the blank string is parsed and yields no blocks.
		String text = scanner.useDelimiter(scannerDelimiter).hasNext() ? scanner.next() : blankStr;
		
		Matcher blockMatcher = Pattern.compile(blockPatternStr).matcher(text);
		
		HashMap<CSSQualifierIdentifier, Qualifier> qualifiers = new HashMap<CSSQualifierIdentifier, Qualifier>();
		while(blockMatcher.find()){
			String blockHeader = blockMatcher.group(1);
			// For example, 'h1, .title:pressed' splits into 'h1' and '.title:pressed'.
			String[] style = blockHeader.split(qualifierSplitPattern);
			String block = blockMatcher.group(2);
			// strip /* ... */ comments from the block body
			block = attributeLineReplacePattern.matcher(block).replaceAll(blankStr);
			
			String[] lines = block.split(attributeLineSplitPattern);
			parseBlock(qualifiers, style, lines);
		}
		// The map's values view is returned, so the order is the HashMap's, not the source's.
		return qualifiers.values();
	}

	private static void parseBlock(HashMap<CSSQualifierIdentifier, Qualifier> qualifiers, String[] style, String[] lines) {
		// One attribute block is built per CSS block, and that same instance is shared by every
		// selector in the list.
		CSSStyleBlock groupAttr = new CSSStyleBlock();
		for(String l : lines){
			parseAttribute(l, groupAttr);
		}
		for(String sl : style){
			// All whitespace is removed from the selector, so 'div .x' becomes 'div.x' before
			// CSSQualifierParams reads it.
			sl = spaceCharsReplacePattern.matcher(sl).replaceAll(blankStr);
			
			CSSQualifierParams params = CSSQualifierParams.parse(sl);
			Qualifier q = qualifiers.get(params.identifier);
			if(q == null){
				// The Qualifier is built from the full selector text, including any state suffix,
				// while the map key is the identifier parsed from it.
				q = new Qualifier(sl);				
				qualifiers.put(params.identifier, q);
			}
			q.addAttributes(params.state, groupAttr);
		}
	}

	private static void parseAttribute(String line, CSSStyleBlock groupAttr) {
		// The line is split on every colon, so only the text up to a second colon becomes the
		// value; for example, 'src: a:b' yields 'a'. A line without a colon gets an empty value.
		String parts[] = line.split(attributePartsSplitPattern);
		String name = spaceCharsReplacePattern.matcher(parts[0]).replaceAll(blankStr);
		String value = (parts.length > 1) ? parts[1] : blankStr;
		ICSSAttribute attr = CSSAttributeFactory.createAttribute(name);
		// Names the factory does not recognise give null and are dropped.
		if(attr != null){
			attr.setupValue(value);
			groupAttr.addAttribute(attr);			
		}
	}
}

/*
 * Stand-in (stubs/) for the MRAID renderer's page parts: the script of the video player page,
 * which reads vast.xml beside it and plays its media file, or test.mp4 when it names none.
 */
package org.torroza.sourcekit.mraid;

public class HTMLTemplate {
	public static final String[] javascript_parts = {
		"var request = new XMLHttpRequest();\n",
		"request.open('GET', 'vast.xml', false);\n",
		"request.send();\n",
		"var media = request.responseXML && request.responseXML.getElementsByTagName('MediaFile')[0];\n",
		"var video = document.createElement('video');\n",
		"video.src = media ? media.textContent.trim() : 'test.mp4';\n",
		"video.autoplay = true;\n",
		"video.style.width = '100%';\n",
		"document.body.appendChild(video);\n"
	};
}

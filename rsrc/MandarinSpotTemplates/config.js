// Settings read by the teleprompter pages and by slideshow.html.
var TELEPROMPT_CONFIG = {
	fontSize: "48px",           // the teleprompter's text size
	readingLine: 0.4,           // the reading line, as a part of the window's height from its top
	slideImage: "Slide{n}.png"  // a slide's image name; {n} is the slide's number, from 1
};

// Cantonese teleprompter page: applies config.js, and keeps the slide being read in localStorage
// under a key for this folder, where slideshow.html beside the page follows it.
var slideKey = "teleprompt-slide:" + location.pathname.replace(/[^\/]*$/, "");

// The slide markers above the reading line give the current slide, at least 1.
function currentSlide() {
	var line = window.innerHeight * TELEPROMPT_CONFIG.readingLine;
	var markers = document.querySelectorAll(".slide");
	var passed = 0;
	for (var i = 0; i < markers.length; i++) {
		if (markers[i].getBoundingClientRect().top < line) {
			passed++;
		}
	}
	return Math.max(passed, 1);
}

function onBodyLoad() {
	document.body.style.fontSize = TELEPROMPT_CONFIG.fontSize;
	var update = function () {
		localStorage.setItem(slideKey, String(currentSlide()));
	};
	window.addEventListener("scroll", update);
	update();
}

package abix.vers;

// The field webActivity.loader has this type; nothing in the app calls it.
public class LoadWEB {
}

"""Level data modules read by tools/gen_resources.py: rhythm, maze, paddle, boxing."""
